package com.dalvera.poikilia.media;

// SKELETON (issue 7): signatures only, to be written.

import android.os.Handler;

public class GetterHandler extends Handler {
}
