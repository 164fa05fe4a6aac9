package es.evsabex.ism;

import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;
import es.evsabex.ism.manufacturer.bit4id.Bit4Id;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Lets a test run code behind the licence check: the factory's manufacturer
 * is replaced by one that answers as Bit4Id but allows every feature, and
 * restored afterwards.
 */
public class Licensed {

	private static Object saved;

	public static void allowAll() throws Exception {
		final Manufacturer bit4id = new Bit4Id();
		bit4id.initialise(false);
		InvocationHandler allowing = (proxy, method, args) -> method.getName().equals("assertAllowedToRun") ? null
				: method.invoke(bit4id, args);
		Manufacturer manufacturer = (Manufacturer) Proxy.newProxyInstance(Licensed.class.getClassLoader(),
				new Class<?>[] { Manufacturer.class }, allowing);
		ManufacturerFactory.getInstance();
		saved = instanceField().get(null);
		instanceField().set(null, manufacturer);
	}

	public static void restore() throws Exception {
		instanceField().set(null, saved);
	}

	private static Field instanceField() throws Exception {
		Field field = ManufacturerFactory.class.getDeclaredField("s_aInstance");
		field.setAccessible(true);
		return field;
	}

}
