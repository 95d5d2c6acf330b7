package com.bumptech.glide.load;

import java.nio.charset.Charset;

/** Stands in for Glide's cache Key (an AAR): the charset keys are written in. */
public interface Key {
    Charset CHARSET = Charset.forName("UTF-8");
}
