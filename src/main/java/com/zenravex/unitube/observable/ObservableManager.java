package com.zenravex.unitube.observable;

import com.zenravex.unitube.interfaces.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide event bus. Observers are registered under an EventName and get the arguments of
 * notify as their data array, on the thread that calls notify.
 */
public class ObservableManager {
    private static ObservableManager instance;
    private final Map<String, List<Function>> observers = new HashMap<>();

    public static synchronized ObservableManager newInstance() {
        if (instance == null) {
            instance = new ObservableManager();
        }
        return instance;
    }

    public synchronized void registerObserver(String name, Function function) {
        List<Function> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(name, list);
        }
        list.add(function);
    }

    //从所有事件中移除
    public synchronized void removeObserver(Function function) {
        for (List<Function> list : observers.values()) {
            list.remove(function);
        }
    }

    public void notify(String name, Object... data) {
        List<Function> list;
        // A copy, so observers may register or remove observers while being called.
        synchronized (this) {
            List<Function> registered = observers.get(name);
            if (registered == null) return;
            list = new ArrayList<>(registered);
        }
        for (Function function : list) {
            function.function(data);
        }
    }

    public synchronized void clear() {
        observers.clear();
    }
}
