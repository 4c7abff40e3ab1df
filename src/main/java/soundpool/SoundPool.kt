package soundpool

import android.media.SoundPool
import audio.AudioLogger
import io.sentry.l1_2

class SoundPoolWrapper(val pool: SoundPool)

class LoadCompleteListener(val manager: l1_2, val wrapper: SoundPoolWrapper) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) =
            (manager.primary as AudioLogger).log("Loaded sample $sampleId with status $status")
}
