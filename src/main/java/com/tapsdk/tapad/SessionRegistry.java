/*
 * Keeps surface sessions by integer id and by group under one lock, and routes bridge events on
 * the main thread to each session's screen listeners and then its logic listener. Lookups through
 * findActive return only active sessions. Removal unlinks a session from both maps, optionally
 * asks its screens to finish, then closes it. Listener lists are snapshotted under the session's
 * own lock and called after it is released, so callbacks run with neither lock held.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SessionRegistry {
    public final Object lock = new Object();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SparseArray<SurfaceSession> sessions = new SparseArray<>();
    public final SparseArray<List<Integer>> groupIds = new SparseArray<>();
    public int nextId = 1;

    
    public final SurfaceSession find(int id) {
        synchronized (lock) { return sessions.get(id); }
    }

    
    public final SurfaceSession remove(int id, boolean gracefulExit) {
        SurfaceSession session;
        synchronized (lock) {
            session = sessions.get(id);
            if (session == null) {
                return null;
            }
            sessions.remove(id);
            int groupId = session.groupId;
            List<Integer> group = groupIds.get(groupId);
            if (group != null) {
                // Walks backwards so that removing by index doesn't skip entries. Null ids are
                // dropped along the way, and a group left empty is removed from the map.
                for (int i = group.size() - 1; i >= 0; i--) {
                    Integer sessionId = group.get(i);
                    if (sessionId == null || sessionId == id) {
                        group.remove(i);
                    }
                }
                if (group.isEmpty()) {
                    groupIds.remove(groupId);
                }
            }
        }
        // Screens are notified and the session closed outside the registry lock.
        if (gracefulExit) {
            disposeListeners(session);
        }
        // Close runs for both graceful and forced removal; only graceful removal asks the screens
        // to finish first.
        session.close();
        return session;
    }

    
    public final void removeAll() {
        List<SurfaceSession> closed = new ArrayList<>();
        synchronized (lock) {
            // Sessions are collected and both maps cleared under the lock. Each session is then
            // disposed and closed outside the lock, always gracefully.
            for (int i = 0; i < sessions.size(); i++) {
                SurfaceSession session = sessions.valueAt(i);
                if (session != null) {
                    closed.add(session);
                }
            }
            sessions.clear();
            groupIds.clear();
            nextId = 1;
        }
        for (SurfaceSession session : closed) {
            disposeListeners(session);
            session.close();
        }
    }

    
    public final boolean dispatchEvent(int id, String eventType, String rawData) {
        SurfaceSession session = findActive(id);
        if (session == null) {
            return false;
        }
        Runnable r = () -> deliverEvent(session, eventType, rawData);
        // Runs inline on the main thread and posts otherwise. True means the session was active at
        // lookup, not that it was delivered: a posted event is dropped if the session closes
        // first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
        return true;
    }

    
    /**
     * Null sessions are ignored. Cleared references and listeners whose isActivityGone() is true are
     * unlinked from the list. The rest get onCancel after session.lock is released.
     */
    public static void disposeListeners(SurfaceSession session) {
        if (session == null) return;
        List<SurfaceSession.TaskListener> disposables = new ArrayList<>();
        synchronized (session.lock) {
            for (Iterator<WeakReference<SurfaceSession.TaskListener>> it = session.listeners.iterator(); it.hasNext(); ) {
                SurfaceSession.TaskListener listener = it.next().get();
                if (listener != null && !listener.isActivityGone()) {
                    disposables.add(listener);
                } else {
                    it.remove();
                }
            }
        }
        // Called outside session.lock, so a listener may use the session without blocking on it.
        for (SurfaceSession.TaskListener listener : disposables) {
            listener.onSurfaceFinishRequested();
        }
    }

    
    public static void deliverEvent(SurfaceSession session, String eventType, String rawData) {
        List<SurfaceSession.TaskListener> disposables = new ArrayList<>();
        AdSurfaceListener logicListener;
        synchronized (session.lock) {
            // A closed session receives nothing. The logic listener is read under the same lock,
            // so it matches the screen snapshot.
            if (session.closed) return;
            logicListener = session.listener;
            for (Iterator<WeakReference<SurfaceSession.TaskListener>> it = session.listeners.iterator(); it.hasNext(); ) {
                SurfaceSession.TaskListener listener = it.next().get();
                if (listener != null && !listener.isActivityGone()) {
                    disposables.add(listener);
                } else {
                    it.remove();
                }
            }
        }
        for (SurfaceSession.TaskListener listener : disposables) {
            listener.forwardBridgeEvent(eventType, rawData);
        }
        // A non-null session listener hears every event after the screens.
        if (logicListener != null) {
            logicListener.onWasmEvent(eventType, rawData);
        }
    }

    public final SurfaceSession findActive(int id) {
        SurfaceSession session = find(id);
        // Inactive sessions stay registered but are hidden from every lookup that goes through
        // this method.
        return (session != null && session.isActive()) ? session : null;
    }

    public final ArrayList<SurfaceSession> findByGroup(int groupId) {
        List<Integer> copy;
        synchronized (lock) {
            List<Integer> group = groupIds.get(groupId);
            if (group == null || group.isEmpty()) {
                return new ArrayList<>();
            }
            // Ids are copied so the registry lock is released before each per-id lookup, which
            // takes the lock again.
            copy = new ArrayList<>(group);
        }
        ArrayList<SurfaceSession> result = new ArrayList<>(copy.size());
        for (Integer sessionId : copy) {
            if (sessionId == null) {
                continue;
            }
            // Ids whose session is gone or inactive are skipped, so the result can be shorter than
            // the group; an unknown group gives an empty list.
            SurfaceSession session = findActive(sessionId);
            if (session != null) {
                result.add(session);
            }
        }
        return result;
    }
}
