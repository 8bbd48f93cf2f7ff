/*
 * Tracks live activities by their runtime class in two registries, regular and temporary, so that
 * other code can query them or finish them in bulk. Activities register with add and unregister
 * with remove. contains, getFirst and getCount look only at the regular registry.
 * clearActivityStack and processAfterLogin finish the tracked activities and empty the maps. The
 * class is a Guice singleton, so all injection points share one registry.
 */
package com.qualeto.android.model.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class ActivityService {
    
    /**
     * Regular registry, keyed by exact runtime class; it is the only one the query methods read.
     */
    private Map<Class<? extends Activity>, List<Activity>> activities = new HashMap<Class<? extends Activity>, List<Activity>>();
    
    /**
     * Temporary registry; processAfterLogin always finishes these, even when the regular ones stay
     * open.
     */
    private Map<Class<? extends Activity>, List<Activity>> temporaryActivities = new HashMap<Class<? extends Activity>, List<Activity>>();
    
    @Inject
    public ActivityService(Context context) {
    }
    
    public void add(Activity activity, boolean isTemporary) {
        addActivity(isTemporary ? temporaryActivities : activities, activity);
    }

    private void addActivity(Map<Class<? extends Activity>, List<Activity>> activities, Activity activity) {
        // The key is the exact runtime class, so a subclass instance is not found under its
        // superclass. Adding the same activity twice stores it twice.
        List<Activity> as = activities.get(activity.getClass());
        if (as == null) {
            as = new ArrayList<Activity>();
            activities.put(activity.getClass(), as);
        }
        as.add(activity);
    }
    
    public boolean contains(Class<? extends Activity> clazz) {
        return getCount(clazz) > 0;
    }
    
    @SuppressWarnings("unchecked")
    public <T extends Activity> T getFirst(Class<T> clazz) {
        List<Activity> as = activities.get(clazz);
        // Returns the earliest added instance. The cast holds because each list only contains
        // instances of its key class.
        return as == null || as.isEmpty() ? null : (T) as.get(0);
    }
    
    public <T extends Activity> int getCount(Class<T> clazz) {
        List<Activity> as = activities.get(clazz);
        return as == null ? 0 : as.size();
    }
    
    public boolean remove(Activity activity) {
        // Temporary entries are checked first, and only one occurrence is removed. An emptied list
        // stays in the map, which the query methods treat as a count of 0.
        List<Activity> temporaries = temporaryActivities.get(activity.getClass());
        if (temporaries != null && temporaries.remove(activity)) {
            return true;
        }
        List<Activity> as = activities.get(activity.getClass());
        return as != null ? as.remove(activity) : false;
    }
    
    public void clearActivityStack() {
        removeActivities(temporaryActivities);
        removeActivities(this.activities);
    }
    
    /**
     * Removing through the iterator empties the map during the walk without a
     * ConcurrentModificationException; each activity is finished before its entry is dropped.
     */
    private void removeActivities(Map<Class<? extends Activity>, List<Activity>> activities) {
        Iterator<Map.Entry<Class<? extends Activity>, List<Activity>>> iter = activities.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Class<? extends Activity>, List<Activity>> e = iter.next();
            for (Activity a : e.getValue()) {
                a.finish();
            }
            iter.remove();
        }
    }
    
    public void processAfterLogin(Context context, boolean remainInCurrentActivity) {
        removeActivities(temporaryActivities);
        // When leaving the current screen, the whole regular stack is finished and the main
        // component is started with skipCover set.
        if (!remainInCurrentActivity) {
            removeActivities(activities);
            Bundle bundle = new Bundle();
            bundle.putBoolean("skipCover", true);
            Utils.startActivity(context, R.string.uri_main_component, bundle);
        }
    }
}
