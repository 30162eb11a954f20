/*
 * Checks a remote JSON feed for a higher version code and, when one is found, shows an update
 * screen that downloads the APK through DownloadManager and hands it to the package installer.
 * onCreate starts the check on a background thread, which posts back to the main-thread handler to
 * either show the update UI or finish. Tapping update enqueues a download whose id is kept in
 * downloadId; a 500 ms polling loop moves the progress bar while the registered receiver waits for
 * the completion broadcast for that id. On success the install may detour through the
 * unknown-sources settings screen and resume in onActivityResult, while a failed download or
 * refused permission returns the screen to its pre-download state through resetState.
 */
package com.example.new2

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.material.button.MaterialButton
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AppUpdateActivity : AppCompatActivity() {

    private lateinit var tvVersionInfo: TextView
    private lateinit var tvUpdateMessage: TextView
    private lateinit var btnUpdate: MaterialButton
    private lateinit var btnSkip: MaterialButton
    private lateinit var progressBar: ProgressBar
    private lateinit var contentLayout: View
    private lateinit var loadingLayout: View

    /**
     * -1 means no download is tracked; startDownload replaces it with the id from enqueue, and
     * resetState sets it back.
     */
    private var downloadId: Long = -1L
    /**
     * Set only from the feed in showUpdateUI; while empty, startDownload refuses to enqueue
     * anything.
     */
    private var apkUrl: String = ""
    /**
     * When true, the back callback and the hidden skip button leave installing as the only way
     * forward from this screen.
     */
    private var forceUpdate: Boolean = false

    /**
     * Bound to the main looper so results from the check thread and each polling tick can update
     * views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var progressRunnable: Runnable? = null

    /**
     * DownloadManager broadcasts completion for every download, so the id comparison ignores
     * events that belong to other downloads.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadId) {
                onDownloadComplete()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_update)

        tvVersionInfo = findViewById(R.id.tvVersionInfo)
        tvUpdateMessage = findViewById(R.id.tvUpdateMessage)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnSkip = findViewById(R.id.btnSkip)
        progressBar = findViewById(R.id.progressBar)
        contentLayout = findViewById(R.id.contentLayout)
        loadingLayout = findViewById(R.id.loadingLayout)

        // The check runs on its own thread and ends by showing the update UI or finishing, so
        // onCreate returns before any result exists.
        checkForUpdate()
        // Registered here and unregistered in onDestroy, tying the receiver to this activity's
        // lifetime.
        registerReceiver()

        // Block back button if force update is required
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (forceUpdate) {
                    Toast.makeText(this@AppUpdateActivity, "Please update the app to continue", Toast.LENGTH_SHORT).show()
                } else {
                    // Disabling this callback before dispatching again lets the default back
                    // behavior run; leaving it enabled would route straight back into this
                    // handler.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun registerReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // API 33 added the overload that takes an export flag; older versions use the overload
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    private fun checkForUpdate() {
        Thread {
            try {
                // When the system property new2.feedUrl is set, it replaces FIREBASE_URL as the
                // feed location.
                val url = URL(System.getProperty("new2.feedUrl", FIREBASE_URL))
                val connection = url.openConnection() as HttpURLConnection
                // Both timeouts are 10 s; a timeout throws and ends in the catch below, which
                // closes the screen.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "GET"

                // Lines are joined with no separator, which is enough for JSON because newlines
                // there are only whitespace.
                val response = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                    reader.lineSequence().joinToString("")
                }

                val json = JSONObject(response)
                // Missing keys fall back to defaults: versionCode 0 cannot exceed a normal
                // positive installed code, and an empty apkUrl fails the check below, so a partial
                // feed closes the screen.
                val firebaseVersionCode = json.optInt("versionCode", 0)
                val firebaseVersionName = json.optString("versionName", "")
                val firebaseApkUrl = json.optString("apkUrl", "")
                val firebaseForceUpdate = json.optBoolean("forceUpdate", false)

                // The long version code combines versionCodeMajor with versionCode; toInt keeps
                // the low 32 bits, which is the plain versionCode when no major part is set.
                val currentVersionCode = PackageInfoCompat.getLongVersionCode(
                    packageManager.getPackageInfo(packageName, 0)
                ).toInt()

                handler.post {
                    // Example: feed versionCode 12 against installed 11, with a non-empty apkUrl,
                    // shows the update UI; 11 against 11 finishes.
                    if (firebaseVersionCode > currentVersionCode && firebaseApkUrl.isNotEmpty()) {
                        showUpdateUI(firebaseVersionName, firebaseApkUrl, firebaseForceUpdate)
                    } else {
                        // No update needed — close this activity
                        finish()
                    }
                }
            } catch (e: Exception) {
                // Any exception, whether from the network, JSON parsing or the package lookup,
                // ends the same way as no update: the activity finishes.
                handler.post {
                    // Update check failed — close this activity
                    finish()
                }
            }
        }.start()
    }

    private fun showUpdateUI(versionName: String, url: String, force: Boolean) {
        loadingLayout.visibility = View.GONE
        contentLayout.visibility = View.VISIBLE

        // Kept in fields because startDownload and the back callback read them after this method
        // returns.
        apkUrl = url
        forceUpdate = force

        tvVersionInfo.text = "Version $versionName"
        if (forceUpdate) {
            btnSkip.visibility = View.GONE
        }

        // Listeners are attached only here, so neither button does anything until the check has
        // found an update.
        btnUpdate.setOnClickListener { startDownload() }
        btnSkip.setOnClickListener { finish() }
    }

    private fun startDownload() {
        if (apkUrl.isEmpty()) {
            Toast.makeText(this, "Download URL not available", Toast.LENGTH_SHORT).show()
            return
        }

        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // The file goes under a fixed name in the app-specific external Downloads directory, and
        // getUriForDownloadedFile later resolves it by download id.
        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setTitle("App Update")
            .setDescription("Downloading new version...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "app-update.apk")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        downloadId = downloadManager.enqueue(request)

        // Disabling the button prevents a second enqueue while this download runs; resetState
        // enables it again.
        btnUpdate.isEnabled = false
        btnUpdate.text = "Downloading..."
        progressBar.visibility = View.VISIBLE
        tvUpdateMessage.text = "Downloading update..."

        // Poll download progress
        progressRunnable = object : Runnable {
            override fun run() {
                updateProgress()
                handler.postDelayed(this, 500)
            }
        }
        handler.post(progressRunnable!!)
    }

    private fun updateProgress() {
        // Covers the time after resetState, when no download is tracked and there is nothing to
        // query.
        if (downloadId == -1L) return

        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        if (cursor.moveToFirst()) {
            val downloadedIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            if (downloadedIdx >= 0 && totalIdx >= 0) {
                val downloaded = cursor.getLong(downloadedIdx)
                val total = cursor.getLong(totalIdx)
                // The total size is -1 until it is known, so the bar stays as it is instead of
                // dividing by a non-positive number.
                if (total > 0) {
                    // Multiplying before dividing keeps integer precision: 3,500,000 of 7,000,000
                    // bytes gives 350,000,000 / 7,000,000 = 50.
                    val progress = (downloaded * 100 / total).toInt()
                    progressBar.progress = progress
                    btnUpdate.text = "Downloading... $progress%"
                }
            }
        }
        cursor.close()
    }

    private fun onDownloadComplete() {
        // Polling stops before the final status is read, so no later tick overwrites the outcome.
        handler.removeCallbacks(progressRunnable!!)

        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        if (cursor.moveToFirst()) {
            val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
            if (statusIdx < 0) return
            val status = cursor.getInt(statusIdx)

            // Any status other than successful or failed leaves the screen unchanged.
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // If DownloadManager returns no URI for this id, the screen stays in its
                    // downloading state.
                    val uri = downloadManager.getUriForDownloadedFile(downloadId)
                    if (uri != null) installApk(uri)
                }
                DownloadManager.STATUS_FAILED -> {
                    val reason = if (reasonIdx >= 0) cursor.getString(reasonIdx) else "Unknown error"
                    Toast.makeText(this, "Download failed: $reason", Toast.LENGTH_LONG).show()
                    // Re-enables the update button so the user can retry.
                    resetState()
                }
            }
        }
        cursor.close()
    }

    private fun installApk(uri: Uri) {
        // From Android O, installing needs this app's per-app unknown-sources permission; below O
        // the install starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                // Opens the settings page for this package; the result returns through
                // onActivityResult with INSTALL_PACKAGES_REQUEST_CODE, which retries the install.
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:$packageName"))
                @Suppress("DEPRECATION")
                startActivityForResult(intent, INSTALL_PACKAGES_REQUEST_CODE)
                return
            }
        }
        doInstall(uri)
    }

    private fun doInstall(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK starts the installer in its own task, and the read grant lets it open the
            // DownloadManager content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
        // This screen closes as soon as the installer is launched.
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Permission is checked again because the user can return from settings without granting
        // it; then resetState restores the update button.
        if (requestCode == INSTALL_PACKAGES_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.canRequestPackageInstalls()) {
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                // downloadId still refers to the finished download, because only resetState clears
                // it.
                val uri = dm.getUriForDownloadedFile(downloadId)
                if (uri != null) doInstall(uri)
            } else {
                resetState()
            }
        }
    }

    private fun resetState() {
        btnUpdate.isEnabled = true
        btnUpdate.text = "Update Now"
        progressBar.visibility = View.GONE
        progressBar.progress = 0
        tvUpdateMessage.text = "New features and improvements are available.\nPlease update to continue."
        // Clearing the id makes updateProgress return early and stops the receiver from matching
        // the old download.
        downloadId = -1L
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending ticks so the polling runnable stops touching the views of a destroyed
        // activity.
        progressRunnable?.let { handler.removeCallbacks(it) }
        unregisterReceiver(downloadReceiver)
    }

    companion object {
        /**
         * Only needs to match between startActivityForResult and the check in onActivityResult.
         */
        private const val INSTALL_PACKAGES_REQUEST_CODE = 1001
        private const val FIREBASE_URL = "https://releases.example/app.json"
    }
}
