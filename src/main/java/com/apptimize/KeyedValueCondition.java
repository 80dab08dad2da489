package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONObject;

class KeyedValueCondition extends AbstractHandler {
  private String key;

  public KeyedValueCondition(String key) {
    super(null);
    this.key = key;
  }

  @Override
  public void execute() {
  }

  @Override
  public Object process(EvaluationContext ec) {
    try {
      if ((ec.getResponses() == null) || (ec.getResponses().isEmpty())) {
        return null;
      }
      String jsonKey = ViewElement.buildUrl((String)ec.getDefinition().getUrls().get(key),ec.getUrlContext(),ec.getUrlParameters());
      return ec.getResponses().get(jsonKey);
    }
    catch (UnsupportedEncodingException e) {
      ApptimizeLogger.errorThrowable(ViewElement.TAG,"",e);
      return null;
    }
    catch (MalformedURLException e) {
      ApptimizeLogger.errorThrowable(ViewElement.TAG,"",e);
      return null;
    }
  }

  @Override
  public void applyJson(JSONObject jsonObject) {
    if (key!=null && !"".equals(key)) {
      jsonObject.put("",key);
    }
  }
}
