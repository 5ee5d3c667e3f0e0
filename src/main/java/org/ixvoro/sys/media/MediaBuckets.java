package org.ixvoro.sys.media;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Media items grouped by folder (bucket) and, inside a folder, by the day they were taken.
 * Folders, days and items all come newest first.
 */
public class MediaBuckets<T extends MediaItemRes> {

    private final List<List<List<T>>> buckets = new ArrayList<>();
    private final Map<String, Map<String, List<T>>> itemsByDate = new HashMap<>();
    private final Map<String, Long> bucketDates = new HashMap<>();

    public MediaBuckets(List<T> items) {
        List<T> sorted = new ArrayList<>(items);
        Collections.sort(sorted, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                return Long.compare(b.getDateTaken(), a.getDateTaken());
            }
        });
        // Same key format as the folder list uses to look a day up.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, List<List<T>>> sectionsByBucket = new LinkedHashMap<>();
        for (T item : sorted) {
            String bucketId = item.getBucketId();
            List<List<T>> sections = sectionsByBucket.get(bucketId);
            if (sections == null) {
                sections = new ArrayList<>();
                sectionsByBucket.put(bucketId, sections);
                buckets.add(sections);
                itemsByDate.put(bucketId, new LinkedHashMap<String, List<T>>());
                bucketDates.put(bucketId, item.getDateTaken());
            }
            String day = dayFormat.format(new Date(item.getDateTaken()));
            Map<String, List<T>> days = itemsByDate.get(bucketId);
            List<T> section = days.get(day);
            if (section == null) {
                section = new ArrayList<>();
                days.put(day, section);
                sections.add(section);
            }
            section.add(item);
        }
    }

    /** Folder, then day sections, then items. */
    public List<List<List<T>>> getBuckets() {
        return buckets;
    }

    /** The time of the newest item in the folder, 0 for an unknown folder. */
    public long getBucketDate(String bucketId) {
        Long date = bucketDates.get(bucketId);
        return date == null ? 0 : date;
    }

    /** Folder id, then day as "yyyy-MM-dd", then that day's items. */
    public Map<String, Map<String, List<T>>> getBucketItemsByDate() {
        return itemsByDate;
    }
}
