/*
 * Hosts a fullscreen, landscape player screen that keeps the display on and places a
 * PlayerFragment built from the id and URL carried in its launch intent. Each resume starts
 * LSLiveService, and each pause sends a finish broadcast. The activity result starts as canceled
 * and is changed only by code that finishes it deliberately.
 */
package ru.talvinex.ui.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import ru.talvinex.R
import ru.talvinex.controller.updateservice.LSLiveService
import ru.talvinex.ui.base.BaseActivity

class PlayerActivity : BaseActivity() {

    companion object {
        private var PARAM_ID: String = "param_id"
        private var PARAM_URL: String = "param_url"

        /**
         * Callers should build the launch intent here, because the extra keys are private and
         * onCreate reads the same keys back.
         */
        fun getIntent(ctx: Context, nid: String, url: String): Intent {
            val intent = Intent(ctx, PlayerActivity::class.java)
            intent.putExtra(PARAM_ID, nid)
            intent.putExtra(PARAM_URL, url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.activity_player)
        supportActionBar?.hide()
        val url = intent.getStringExtra(PARAM_URL)
        val id = intent.getStringExtra(PARAM_ID)
        // Replacing the fragment on every create means a recreated activity gets a fresh
        // PlayerFragment built from the same intent extras.
        supportFragmentManager.beginTransaction().
                replace(R.id.playerRoot, PlayerFragment.newInstance(id, url)).commit()
        // This stays the result unless PlayerPresenter.showCart sets RESULT_OK on a phone before
        // finishing.
        setResult(AppCompatActivity.RESULT_CANCELED)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the service is restarted after each return from the
        // background.
        startService(Intent(this, LSLiveService::class.java))
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the start in onResume, asking the service to finish whenever the player
        // leaves the foreground.
        sendBroadcast(Intent("ru.talvinex.lsliveservice.service.finish"))
    }

}
