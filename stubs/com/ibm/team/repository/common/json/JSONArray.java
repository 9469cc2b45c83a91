/*
 * Stand-in: the JSON array of the original JSON library, which no registry serves. A list with the
 * members that this bundle calls; JSONObject.serialize writes it.
 */
package com.ibm.team.repository.common.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList {
	private static final long serialVersionUID = 1L;
}
