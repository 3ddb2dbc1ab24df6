package org.cydavia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Session guard, started by GameActivity once the game has focus. The native game can't start
 * again in the same process, so removing the game's task from recents ends the process.
 */
public class GameSessionService extends Service {
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        Log.i("XbeSession", "Task removed, releasing game process " + android.os.Process.myPid());
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
