// Stand-in for the device's codec naming (Robolectric's MediaCodec made by type has no name; a device names it).
package com.britenia.sunday.host;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;

/** Robolectric's MediaCodec shadow, plus the name of the listed codec a type resolves to, as on a device. */
@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {
    private String name;

    @Override
    @Implementation
    protected void __constructor__(String nameOrType, boolean nameIsType, boolean encoder) {
        super.__constructor__(nameOrType, nameIsType, encoder);
        name = nameIsType ? null : nameOrType;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (name == null && info.isEncoder() == encoder && Arrays.asList(info.getSupportedTypes()).contains(nameOrType)) {
                name = info.getName();
            }
        }
    }

    @Implementation
    protected String getCanonicalName() {
        return name;
    }
}
