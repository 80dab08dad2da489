/*
 * Receives dashboard commands, one JSON object per call, plus a signal to update that takes no
 * argument.
 */
package com.apptimize;

import org.json.JSONObject;

// Takes the dashboard commands that the sync controller forwards.
public interface CommandListener {
    void update();

    void run(JSONObject command);

    void receive(JSONObject command);

    void execute(JSONObject command);

    void store(JSONObject command);

    void apply(JSONObject command);

    void process(JSONObject command);
}
