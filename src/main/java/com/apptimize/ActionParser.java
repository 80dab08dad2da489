package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionParser {
    private static final String TAG;
    private static final String[] KEYS;

    public static List<ChangeEvent> parseActions(JSONObject json) throws JSONException {
        boolean flag = ChangeEvent.loopFlag;
        List actions = new ArrayList();
        if (json.has(KEYS[6])) {
            JSONArray actionList = json.getJSONArray(KEYS[4]);
            int index = 0;
            JSONObject element = actionList.length() <= index ? null : actionList.getJSONObject(index);
            if (LeadingChangeEvent.accepts(element)) {
                ++index;
                if (flag) {
                    element = null;
                }
            } else {
                element = null;
            }
            actions.add(new LeadingChangeEvent(element));

            do {
                if (index >= actionList.length()) {
                    break;
                }

                PropertyChangeEvent customEvent = new PropertyChangeEvent(actionList.getJSONObject(index));
                actions.add(customEvent);
                if (customEvent.getSource().equals(ValueSource.UNSUPPORTED)) {
                    ApptimizeLogger.warning(TAG, KEYS[5]);
                }

                ++index;
            } while(!flag);
        }

        if (json.has(KEYS[3])) {
            JSONArray convertActions = json.getJSONArray(KEYS[1]);
            int index = 0;

            while(true) {
                if (index >= convertActions.length()) {
                    break;
                }

                actions.add(new ConversionEvent(convertActions.getJSONObject(index)));
                ++index;
                if (flag) {
                    break;
                }
            }
        }

        if (json.has(KEYS[2]) && json.has(KEYS[0])) {
            actions.add(new ObjectChangeEvent(json));
        }

        return actions;
    }

    static {
        String[] parse = new String[7];
        int index = 0;
        String source = "";
        int offset = -1;

        nextString:
        while(true) {
            char[] arrayToDecrypt = source.toCharArray();
            int last = arrayToDecrypt.length;
            int i = 0;
            boolean decodeFirst = last == 1;
            while (decodeFirst || i < last) {
                decodeFirst = false;
                char toDecrypt = arrayToDecrypt[i];
                char decrypted;
                switch(i % 5) {
                    case 0:
                        decrypted = '\u0007';
                        break;
                    case 1:
                        decrypted = 'Q';
                        break;
                    case 2:
                        decrypted = '\u0011';
                        break;
                    case 3:
                        decrypted = '3';
                        break;
                    default:
                        decrypted = '+';
                        break;
                }

                arrayToDecrypt[i] = (char)(toDecrypt ^ decrypted);
                ++i;
            }

            String line = new String(arrayToDecrypt);
            line = line.intern();
            switch(offset) {
                case 0:
                    parse[index] = line;
                    index = 2;
                    source = "";
                    offset = 1;
                    continue nextString;
                case 1:
                    parse[index] = line;
                    index = 3;
                    source = "";
                    offset = 2;
                    continue nextString;
                case 2:
                    parse[index] = line;
                    index = 4;
                    source = "";
                    offset = 3;
                    continue nextString;
                case 3:
                    parse[index] = line;
                    index = 5;
                    source = "";
                    offset = 4;
                    continue nextString;
                case 4:
                    parse[index] = line;
                    index = 6;
                    source = "";
                    offset = 5;
                    continue nextString;
                case 5:
                    parse[index] = line;
                    KEYS = parse;
                    TAG = ActionParser.class.getSimpleName();
                    break nextString;
                default:
                    parse[index] = line;
                    index = 1;
                    source = "";
                    offset = 0;
                    continue nextString;
            }
        }
    }
}
