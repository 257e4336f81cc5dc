package com.tortavan.store;

import org.json.JSONObject;

/** The app's source of business records: a snapshot to render and commands that change it. */
public interface MallRepository {
  JSONObject snapshot();

  JSONObject execute(String command, JSONObject args);
}
