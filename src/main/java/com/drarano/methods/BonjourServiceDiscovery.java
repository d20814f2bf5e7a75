package com.drarano.methods;

import android.content.Context;

import java.io.IOException;

public class BonjourServiceDiscovery {
    public BonjourServiceDiscovery(Context context, String serviceType) throws IOException { throw new UnsupportedOperationException("not written yet"); }
}
