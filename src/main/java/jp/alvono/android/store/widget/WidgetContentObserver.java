/*
 * Merges bursts of content change notifications into one widget refresh. The first change starts a
 * three-second timer, and later changes are ignored until it fires. When it fires, it sends a
 * single WIDGET_INIT request to the media service and clears the pending flag.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import jp.alvono.android.store.mediaservice.MediaService;

class WidgetContentObserver extends ContentObserver {

	private static final String logTag = WidgetContentObserver.class.getSimpleName();
	
	private boolean pendingUpdate = false;
	
	private Context context=null;

	WidgetContentObserver(Context context,Handler handler) {
		super(handler);
		this.context=context;
	}

	@Override
	public void onChange(boolean selfChange) {
		
		if (!pendingUpdate){
			pendingUpdate = true;
			// A Handler made here binds to the thread running onChange, which is the looper of the
			// handler given to the constructor. So the delayed task and the flag reset run on that
			// same thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (context!=null){
                        Intent intent = new Intent(context,
                                MediaService.class);
                        intent.setAction("jp.alvono.android.store.mediaservice.WIDGET_INIT");
                        // From Android O the request goes through startForegroundService, and the
                        // background-start extra is set only on that path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // オレオ以上の場合
                            intent.putExtra("key_service_start_background", true);
                            ContextCompat.startForegroundService(context, intent);
                        } else {
                            // それ以下の場合
                            context.startService(intent);
                        }
                    }
					pendingUpdate = false;
				}
			}, 3000L);
		}
	}
}
