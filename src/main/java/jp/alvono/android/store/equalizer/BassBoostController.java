/*
 * Turns bass boost on or off by recording the state in EqualizerCustomFragment.SWITCH_STATES and
 * sending the matching intent to MediaService.
 */
package jp.alvono.android.store.equalizer;

import android.content.Intent;

import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.fragment.EqualizerCustomFragment;
import jp.alvono.android.store.mediaservice.MediaService;

public class BassBoostController {

	/**
	 * Nothing in this class assigns this flag, so the guard below always passes.
	 */
	private static boolean enabled = true;

    public void setBassBoostEnabled(Boolean bassBoostEnabled) {

    if (enabled) {

            // The shared switch array stores 1 for on and 0 for off.
            EqualizerCustomFragment.SWITCH_STATES[EqualizerCustomFragment.BASS_BOOST_INDEX] = bassBoostEnabled ? 1 : 0;

            Intent i = new Intent(RecoApplication.getAppContext(), MediaService.class);
            i.setAction("jp.alvono.android.store.mediaservice.AUDIO_EFFECT_ONLY_BASS_BOOST_ENABLE");
            i.putExtra("bass_boost_enable", bassBoostEnabled);
            RecoApplication.getAppContext().startService(i);


    }
    }
}
