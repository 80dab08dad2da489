package com.apptimize;

import java.util.List;

public interface StringListProvider2 {
    List<String> getValues();
}
