/*
 * Looks up a saved response for a named URL. process takes the URL stored under key in the
 * context's definition and builds it with the context's URL context and parameters. It then uses
 * the result as the lookup key into the context's responses.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseLookup extends AbstractHandler {
  private String key;

  public ResponseLookup(String key) {
    super(null);
    this.key = key;
  }

  @Override
  public void execute() {
  }

  @Override
  public Object process(EvaluationContext ec) {
    try {
      // Returns null before building any URL when there are no responses to search.
      if ((ec.getResponses() == null) || (ec.getResponses().isEmpty())) {
        return null;
      }
      String jsonKey = Criterion.buildUrl((String)ec.getDefinition().getUrls().get(key),ec.getUrlContext(),ec.getUrlParameters());
      return ec.getResponses().get(jsonKey);
    }
    catch (UnsupportedEncodingException e) {
      ApptimizeLogger.errorThrowable(Criterion.TAG,"",e);
      return null;
    }
    catch (MalformedURLException e) {
      ApptimizeLogger.errorThrowable(Criterion.TAG,"",e);
      return null;
    }
  }

  @Override
  public void applyJson(JSONObject jsonObject) throws JSONException {
    // The key is written into the JSON only when it is non-null and non-empty.
    if (key!=null && !"".equals(key)) {
      jsonObject.put("",key);
    }
  }
}
