/*
 * Turns an archive response into a list of ArchiveEntry sorted with an ArchiveEntry comparator,
 * and marks the entries whose end time has passed. The response is a JSON object whose values are
 * entry objects; its key names are not read.
 */
package org.dorvonix.us.utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.dorvonix.us.model.ArchiveEntry;

/**
 * Playlist manager service
 */
public class PlaylistService {

    private static PlaylistService mInstance;

    private PlaylistService() {
    }

    public static PlaylistService getInstance() {
        if (mInstance == null) {
            mInstance = new PlaylistService();
        }
        return mInstance;
    }


    public List<ArchiveEntry> parseChannelArchive(String response) {


        List<ArchiveEntry> aList = new ArrayList<ArchiveEntry>();

        try {
            JSONObject jo = new JSONObject(response);

            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                JSONObject jData = jo.getJSONObject(currentKey);

                ArchiveEntry archive = new Gson().fromJson(jData.toString(), ArchiveEntry.class);

                // Both sides are epoch seconds: if now is 1000 and timeTo is 900, the entry is
                // marked as archive, while equal values leave it unmarked.
                if ((int) (System.currentTimeMillis() / 1000L) > archive.getTimeTo())
                    archive.setIsArchive(true);

                aList.add(archive);
            }
        } catch (Exception jex) {
            jex.printStackTrace();
        }

        Collections.sort(aList, new ArchiveEntry(false));

        return aList;
    }

}
