/*
 * Stand-in: the JSON object of the original JSON library, which no registry serves. A map with the
 * members that this bundle calls; the writing is handed on to Gson.
 */
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSONObject extends HashMap {
	private static final long serialVersionUID = 1L;

	private static final Gson PLAIN = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Gson VERBOSE = new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();

	/**
	 * Writes the object as JSON, indented when verbose; null values are written as null.
	 */
	public void serialize(Writer writer, boolean verbose) throws IOException {
		try {
			(verbose ? VERBOSE : PLAIN).toJson(this, writer);
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}
}
