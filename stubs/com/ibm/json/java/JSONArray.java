/*
 * Stand-in for the JSON library's array, which is not to be had here: a raw list that
 * JSONObject's parser fills and that json-simple writes out.
 */
package com.ibm.json.java;

import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList {
}
