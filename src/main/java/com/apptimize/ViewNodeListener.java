package com.apptimize;

import android.view.View;

interface ViewNodeListener {
    void onViewChanged(ChildViewManager childViewManager, View view);

    void onNodeChanged(ChildViewManager childViewManager);
}
