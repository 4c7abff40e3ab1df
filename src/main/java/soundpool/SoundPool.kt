/*
 * Logs every sample load completion from a SoundPool, with its sample id and status, through the
 * manager's primary AudioLogger.
 */
package soundpool

import android.media.SoundPool
import audio.AudioLogger
import io.sentry.MultiRole

class SoundPoolWrapper(val pool: SoundPool)

class LoadCompleteListener(val manager: MultiRole, val wrapper: SoundPoolWrapper) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) =
            (manager.primary as AudioLogger).log("Loaded sample $sampleId with status $status")
}
