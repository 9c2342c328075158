/*
 * Stand-in for the manager's REST model, which can't be had here: a space's object types by name, with their metadata.
 */
package com.mileren.rest.client.java.model;

import java.util.HashMap;

public class ObjectsTypesMetadata extends HashMap<String, ObjectTypeMetadata> {
}
