package com.cleversolutions.ads.mediation;

import android.app.Application;
import android.content.Context;

/** Gives the current context: the resumed activity when there is one, else the application. */
public interface ContextService {
    Context getContext();

    Context getContextOrNull();

    Application getApplication();
}
