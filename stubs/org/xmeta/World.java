/*
 * Stand-in for the host thing engine's World: not the engine, only what this plug-in, its example
 * and tests call. Things live in memory by path; a descriptor path not kept there is loaded from
 * the resource PATH/WITH/SLASHES.xml, whose <action name class method/> elements become "action"
 * children and whose <attribute name default type/> elements become attribute defaults.
 */
package org.xmeta;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class World {
	private static final World instance = new World();

	private final Map<String, Thing> things = new ConcurrentHashMap<String, Thing>();

	public static World getInstance() {
		return instance;
	}

	public Thing getThing(String path) {
		Thing thing = things.get(path);
		if(thing == null) {
			thing = loadDescriptor(path);
			if(thing != null) {
				things.put(path, thing);
			}
		}
		return thing;
	}

	/** Keeps a thing under its path; this stand-in has one store for every thing manager. */
	public void addThing(String thingManager, String path, Thing thing) {
		things.put(path, thing);
	}

	private Thing loadDescriptor(String path) {
		try(InputStream in = World.class.getClassLoader().getResourceAsStream(path.replace('.', '/') + ".xml")) {
			if(in == null) {
				return null;
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Thing descriptor = new Thing("thing");
			NodeList actions = root.getElementsByTagName("action");
			for(int i = 0; i < actions.getLength(); i++) {
				Element element = (Element) actions.item(i);
				Thing action = new Thing("action");
				action.put("name", element.getAttribute("name"));
				action.put("class", element.getAttribute("class"));
				action.put("method", element.getAttribute("method"));
				descriptor.addChild(action);
			}
			NodeList attributes = root.getElementsByTagName("attribute");
			for(int i = 0; i < attributes.getLength(); i++) {
				Element element = (Element) attributes.item(i);
				String value = element.getAttribute("default");
				descriptor.put(element.getAttribute("name"), "long".equals(element.getAttribute("type")) ? (Object) Long.valueOf(value) : value);
			}
			return descriptor;
		}catch(Exception e) {
			throw new RuntimeException("cannot load descriptor " + path, e);
		}
	}
}
