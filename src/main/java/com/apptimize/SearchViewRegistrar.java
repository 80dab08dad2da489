package com.apptimize;

import android.widget.SearchView;

public class SearchViewRegistrar {

  public static void register(ViewInspector viewInspector) {
    viewInspector.registerAndBind(ViewAttribute.create(
        "", ClassName.SEARCH_VIEW, new StringCharSequenceConverter(),
        ConverterFactory.forProperty(SearchView.class, CharSequence.class, "")));
  }

}
