/*
 * Registers with the view inspector a binding for a SearchView CharSequence property, fed by the
 * search-view text source through a String-to-CharSequence converter.
 */
package com.apptimize;

import android.widget.SearchView;

public class SearchViewRegistrar {

  public static void register(ViewInspector viewInspector) {
    viewInspector.registerAndBind(ViewPropertyBinding.create(
        "", TextValueSources.SEARCH_VIEW, new StringCharSequenceConverter(),
        ViewPropertyFactory.create(SearchView.class, CharSequence.class, "")));
  }

}
