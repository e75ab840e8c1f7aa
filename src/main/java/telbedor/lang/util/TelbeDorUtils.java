package telbedor.lang.util;

import org.xmeta.Thing;
import org.xmeta.World;

public class TelbeDorUtils {
	/**
	 * The thing at path, or, when there is none, a new thing of the given descriptor kept under
	 * that path in the given thing manager.
	 */
	public static synchronized Thing getThingIfNotExistsCreate(String path, String thingManager, String descriptor) {
		Thing thing = World.getInstance().getThing(path);
		if(thing == null) {
			thing = new Thing(descriptor);
			World.getInstance().addThing(thingManager, path, thing);
		}
		return thing;
	}
}
