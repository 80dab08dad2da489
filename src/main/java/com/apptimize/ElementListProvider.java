package com.apptimize;

import java.util.List;

public interface ElementListProvider
{
    List<ViewElement> getAlternateElements();

    List<ViewElement> getElements();
}
