/*
 * Callback interface through which a Layer reports pointer events, frame changes, and its addition
 * or removal.
 */
package unnamed;

public interface LayerListener {
	boolean onPointerEvent(Layer source, int id, Point abs, Point rel);
	void onFramesUpdated(Layer source, int oldFrames[], int newFrames[]);
	void onLayerAdded(Layer source);
	void onLayerRemoved(Layer source);
}
