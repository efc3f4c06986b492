package app.tasks

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.tasks.nfc.NfcTagBus
import app.tasks.ui.nav.AppNav
import app.tasks.ui.theme.TareasTheme
import org.koin.android.ext.android.inject

/** Única Activity: muestra la navegación y entrega cada tag NFC recibido al [NfcTagBus]. */
class MainActivity : ComponentActivity() {
    private val tagBus: NfcTagBus by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A tag that started the app arrives before any screen listens: it waits as pending.
        tagOf(intent)?.let(tagBus::setPending)
        setContent { TareasTheme { AppNav() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        tagOf(intent)?.let(tagBus::emit)
    }

    @Suppress("DEPRECATION")
    private fun tagOf(intent: Intent?): Tag? = intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG)
}
