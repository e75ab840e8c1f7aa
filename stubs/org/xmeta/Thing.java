/*
 * Stand-in for the host thing engine's Thing: not the engine, only what this plug-in, its example
 * and tests call. A thing has a descriptor path, plain Java attributes, children and static data;
 * doAction runs the descriptor's action, else answers getX / isX from the attribute x or the
 * descriptor's default for it, else null.
 */
package org.xmeta;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Thing {
	private final String descriptorPath;

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private final List<Thing> childs = new ArrayList<Thing>();

	private final Map<String, Object> staticData = new ConcurrentHashMap<String, Object>();

	public Thing(String descriptorPath) {
		this.descriptorPath = descriptorPath;
	}

	public void put(String name, Object value) {
		attributes.put(name, value);
	}

	public Object get(String name) {
		return attributes.get(name);
	}

	public void addChild(Thing child) {
		childs.add(child);
	}

	/** Children whose name, the last part of their descriptor path, is thingName. */
	public List<Thing> getChilds(String thingName) {
		List<Thing> list = new ArrayList<Thing>();
		for(Thing child : childs) {
			if(child.descriptorPath.substring(child.descriptorPath.lastIndexOf('.') + 1).equals(thingName)) {
				list.add(child);
			}
		}
		return list;
	}

	public Object getStaticData(String key) {
		return staticData.get(key);
	}

	public void setStaticData(String key, Object value) {
		if(value == null) {
			staticData.remove(key);
		}else {
			staticData.put(key, value);
		}
	}

	public Object doAction(String name, ActionContext actionContext, Object... nameValuePairs) {
		Map<String, Object> scope = new HashMap<String, Object>();
		scope.put("self", this);
		for(int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			scope.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
		}
		Thing descriptor = World.getInstance().getThing(descriptorPath);
		actionContext.push(scope);
		try {
			if(descriptor != null) {
				for(Thing action : descriptor.getChilds("action")) {
					if(name.equals(action.get("name"))) {
						return Class.forName((String) action.get("class")).getMethod((String) action.get("method"), ActionContext.class).invoke(null, actionContext);
					}
				}
			}
			String attribute = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
			if(attribute == null || attribute.isEmpty()) {
				return null;
			}
			attribute = Character.toLowerCase(attribute.charAt(0)) + attribute.substring(1);
			Object value = attributes.get(attribute);
			return value == null && descriptor != null ? descriptor.get(attribute) : value;
		}catch(InvocationTargetException e) {
			if(e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			if(e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		}catch(ReflectiveOperationException e) {
			throw new RuntimeException("cannot run action " + name + " of " + descriptorPath, e);
		}finally {
			actionContext.pop();
		}
	}
}
