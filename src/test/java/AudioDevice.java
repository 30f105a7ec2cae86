import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

// The tests' audio device: this machine has none, so without it MicroEmulator can make no player
// and the game's sounds are never made. Java Sound finds it through
// META-INF/services/javax.sound.sampled.spi.MixerProvider. Its one mixer hands out clips that take
// every call and play nothing.
public class AudioDevice extends MixerProvider implements InvocationHandler
{
	private static final Mixer.Info INFO = new Mixer.Info("tests", "tests", "silent clips", "1") {};

	private final Mixer mixer = (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class}, this);

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info)
	{
		return mixer;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		if (proxy == mixer && name.equals("isLineSupported"))
		{
			return Clip.class.equals(((Line.Info) args[0]).getLineClass());
		}
		if (proxy == mixer && name.equals("getLine"))
		{
			return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, this);
		}
		if (name.equals("getMixerInfo"))
		{
			return INFO;
		}
		if (name.equals("equals"))
		{
			return proxy == args[0];
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
		{
			return false;
		}
		if (type == int.class)
		{
			return 0;
		}
		if (type == long.class)
		{
			return 0L;
		}
		return type == float.class ? (Object) 0f : null;
	}
}
