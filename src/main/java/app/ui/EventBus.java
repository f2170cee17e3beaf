/*
 * Publish/subscribe hub keyed by group name, with a single shared instance. Handlers register
 * under a group together with a list of event codes, and post calls the matching handlers
 * synchronously on the posting thread. register, unregister and snapshotSubscriptions share the
 * instance lock. post instead works on a copy of the map, so handlers may register or unregister
 * during delivery without disturbing the loop. Code -1 reaches every handler in scope, and a
 * filter whose first code is -2 accepts any code.
 */
package app.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventBus {
    private static EventBus instance;
    public interface EventHandler{
        void onEvent(int eventCode,Object... eventArgs);
    }
    private class Event{
        public EventHandler handler;
        public int eventCode;
        public Object[] eventArgs;
    }
    private class WorkerThread extends Thread{
        private boolean running=true;
        @Override
        public void run() {
            while (running){
                try {
                    Event event=null;
                    synchronized ("signal_worker"){
                        event=eventQueue.poll();
                        if(event==null){//wait next signal
                            "signal_worker".wait();
                            continue;
                        }
                    }
                    event.handler.onEvent(event.eventCode,event.eventArgs);
                } catch (Exception e) {
                    ScreenUtils.logError("CLBus error:"+e.toString(),e);
                }
            }
        }
    }

    /**
     * Maps each group name to its subscriptions in registration order, guarded by the instance
     * lock. A group's key is removed when its last handler unregisters.
     */
    private HashMap<String,ArrayList<Subscription>> subscriptions;
    private ArrayDeque<Event> eventQueue;
    private WorkerThread worker;
    private EventBus(){
        subscriptions=new HashMap<String, ArrayList<Subscription>>();
        eventQueue=new ArrayDeque<>();
        worker=new WorkerThread();
        worker.start();
    }

    /**
     * Creates the shared bus on first use; the class lock keeps two threads from each building
     * one.
     */
    public static synchronized EventBus getInstance(){
        if(instance==null){
            instance=new EventBus();
        }
        return instance;
    }

    private class Subscription{
        public EventHandler handler;
        public int[] filters;
        public Subscription(String group,EventHandler handler,int... filter){
            this.handler=handler;
            // Keeps the caller's filter array itself. When the caller passes an array rather than
            // separate codes, later changes to that array change what matches.
            this.filters=filter;
        }
    }

    /*
    filter[0]=-2: receives every event code posted to its group or to all groups
    event code -1 reaches every subscriber regardless of filter
     */
    public synchronized void register(String group,EventHandler eventer,int... filter) {
        // Rejects missing arguments and empty filters, because matching reads filters[0].
        // Registering the same handler twice adds two entries, so that handler receives each
        // matching event twice.
        if(group==null||eventer==null||filter==null||filter.length==0){
            throw new RuntimeException("args(group,eventer,filter.length>0) can not be null");
        }
        ArrayList<Subscription> subs=subscriptions.get(group);
        if(subs==null){
            subs=new ArrayList<Subscription>();
            subscriptions.put(group,subs);
        }
        subs.add(new Subscription(group,eventer,filter));
    }

    /*
    group=null>>post to all groups
     */
    public void post(String group,int eventCode,Object... args){
        // Delivery runs over a copy taken under the lock. A handler registered during this post
        // misses the current event, and one unregistered during it still receives it.
        HashMap<String,ArrayList<Subscription>> subscriptions=snapshotSubscriptions();
        if(group==null){
            if(eventCode==-1) {
                Set<Map.Entry<String, ArrayList<Subscription>>> entrys = subscriptions.entrySet();
                for (Map.Entry<String, ArrayList<Subscription>> entry : entrys) {
                    for (Subscription item : entry.getValue()) {
                        item.handler.onEvent(eventCode, args);
                    }
                }
            }
            else{
                Set<Map.Entry<String, ArrayList<Subscription>>> entrys = subscriptions.entrySet();
                for(Map.Entry<String, ArrayList<Subscription>> entry : entrys){
                    for(Subscription item : entry.getValue()){
                        // Only the first filter element is checked for -2, so -2 must be
                        // registered as the first code to act as a wildcard.
                        if(item.filters[0]==-2) {
                            item.handler.onEvent(eventCode, args);
                        }else {
                            // Every filter element equal to the code triggers a call, so a code
                            // listed twice is delivered twice.
                            for (int i = 0; i < item.filters.length; i++) {
                                if (eventCode == item.filters[i]) item.handler.onEvent(eventCode, args);
                            }
                        }
                    }
                }
            }
        }
        else if(subscriptions.containsKey(group)){
            ArrayList<Subscription> subs=subscriptions.get(group);
            for(int i=0;i<subs.size();i++){
                Subscription target=subs.get(i);
                if(eventCode==-1){//  all
                    target.handler.onEvent(eventCode,args);
                    continue;
                }
                else if(target.filters[0]==-2){// all from group
                    target.handler.onEvent(eventCode,args);
                    continue;
                }
                for(int j=0;j<target.filters.length;j++){
                    if(eventCode==target.filters[j])target.handler.onEvent(eventCode,args);
                }
            }
        }
    }

    private synchronized HashMap<String,ArrayList<Subscription>> snapshotSubscriptions(){
        HashMap<String,ArrayList<Subscription>> copy=new HashMap<String, ArrayList<Subscription>>();
        for(Map.Entry<String, ArrayList<Subscription>> entry : subscriptions.entrySet()){
            // Copies each list so later adds and removals on the live map don't reach the copy;
            // the Subscription objects themselves are shared.
            copy.put(entry.getKey(),new ArrayList<Subscription>(entry.getValue()));
        }
        return copy;
    }

    public synchronized void unregister(String group, EventHandler eventer){
        if(group==null||eventer==null){
            throw new RuntimeException("args(group,eventer) can not be null");
        }
        if(subscriptions.containsKey(group)){
            ArrayList<Subscription> subs=subscriptions.get(group);
            for(int i=0;i<subs.size();i++){
                // Matches the handler by identity, removes only the first such entry and returns,
                // so a handler registered twice needs two calls to be removed.
                if(subs.get(i).handler==eventer){
                    subs.remove(i);
                    if(subs.size()==0){
                        subscriptions.remove(group);
                    }
                    return;
                }
            }
        }
    }
}
