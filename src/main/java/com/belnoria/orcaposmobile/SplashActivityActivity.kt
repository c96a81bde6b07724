/*
 * Shows the splash layout for 500 ms, then starts LoginActivity.
 */
package com.belnoria.orcaposmobile

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer

import androidx.appcompat.app.AppCompatActivity

class SplashActivityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_activity)

        object : CountDownTimer(500, 500) {

            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                var intent: Intent = Intent(this@SplashActivityActivity, LoginActivity::class.java)
                startActivity(intent)
                // Finishing removes the splash from the back stack, so Back from the login screen
                // does not return here.
                finish()
            }
        }.start()
    }
}
