/*
 * Gives javax.sound an audio mixer built from dynamic proxies, so the tests need no real sound
 * device. One handler serves the mixer and its clips alike: getLine returns a new clip proxy,
 * start is counted, and the other methods answer neutral values.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The phone's speaker in the tests, where the machine may have none: one mixer, found by
 * javax.sound through META-INF/services, whose clips take any sound and count the ones started.
 */
public final class Speaker extends MixerProvider {

	/**
	 * Counts start calls on any clip; ProgressTest reads it to see whether a sound was started.
	 */
	static int started;

	private static final Mixer.Info INFO = new Mixer.Info("speaker", "tests", "the phone's speaker", "1") {
	};

	private static final Mixer MIXER = (Mixer) line(Mixer.class);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		return MIXER;
	}

	private static Object line(Class type) {
		return Proxy.newProxyInstance(Speaker.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object self, Method method, Object[] args) {
				String name = method.getName();
				Class returnType = method.getReturnType();
				if (name.equals("start")) {
					started++;
				} else if (name.equals("getLine")) {
					return line(Clip.class);
				} else if (name.equals("getMixerInfo")) {
					return INFO;
				} else if (name.equals("equals")) {
					return Boolean.valueOf(self == args[0]);
				} else if (name.equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(self));
				} else if (name.equals("toString")) {
					return INFO.getName();
				}
				// isLineSupported answers true, so any requested line is accepted; other boolean
				// methods answer false, int methods -1, long and float methods zero, and the rest
				// null.
				if (returnType == boolean.class) {
					return Boolean.valueOf(name.equals("isLineSupported"));
				} else if (returnType == int.class) {
					return Integer.valueOf(-1);
				} else if (returnType == long.class) {
					return Long.valueOf(0);
				} else if (returnType == float.class) {
					return Float.valueOf(0);
				}
				return null;
			}
		});
	}
}
