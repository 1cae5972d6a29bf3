/*
 * Persists AdPositionMeta objects by their type_unit key in the "adpos" PrefsStore, giving
 * AdDataCache a fallback when memory misses. Null entries are not saved, and clearPositions
 * empties the store at the start of each parse.
 */
package com.elvatix.adunion.h.config;

import com.elvatix.adunion.core.model.AdPositionMeta;

import lib.common.kit.storage.PrefsStore;

class AdPositionStore{
    public static void savePosition(String key, AdPositionMeta adPositionMeta){
        //做出容错
        if(adPositionMeta == null){
            return;
        }
        PrefsStore.of("adpos")
                .edit()
                .putObject(key, adPositionMeta)
                .apply();
    }

    public static void clearPositions(){
        PrefsStore.of("adpos")
                .edit()
                .clear()
                .apply();
    }

    public static AdPositionMeta getPosition(String key){
        return (AdPositionMeta) PrefsStore.of("adpos")
                .getObject(key, null);
    }
}
