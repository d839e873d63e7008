/*
 * Shows the settings screen and runs the backup export and import of owned cars through a file
 * named backup.owned. In init, each control loads its value from MainApplication string state, and
 * each click writes the new value back. Below Android Q, the backup folder is a path under
 * external files that permissionInit builds, and runtime storage permissions guard it. From Q on,
 * the backup lives in a folder the user grants once, which StorageManagerCompat keeps under the
 * key defroot. Both permission paths finish and restart this activity and carry the pending step
 * in the intent extras token_start and token, which onCreate reads after setup to resume the
 * request or to run the export or import.
 */
package ddu.app.forzahorizon4tracker.activities

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.airbnb.paris.Paris
import com.airbnb.paris.extensions.style

import ddu.app.forzahorizon4tracker.R
import ddu.app.forzahorizon4tracker.db.dao.Executor
import ddu.app.forzahorizon4tracker.tools.Functions
import ddu.app.forzahorizon4tracker.tools.MainApplication
import ddu.app.forzahorizon4tracker.tools.flipper.DocumentFileCompat
import ddu.app.forzahorizon4tracker.tools.flipper.Root
import ddu.app.forzahorizon4tracker.tools.flipper.StorageManagerCompat
import ddu.app.forzahorizon4tracker.ui.popup.PopUpWindow

import es.dmoral.toasty.Toasty

import java.io.File

class SettingsActivity : AppCompatActivity() {
    private lateinit var exportPath : TextView
    /**
     * Folder path shown in exportPath. It stays empty, and the label stays untouched, unless
     * permissionInit or checkPermissionR finds a location.
     */
    private var exportPathVar: String? = ""

    private lateinit var themeSwitch : SwitchCompat
    private lateinit var dynamicPicSwitch : SwitchCompat
    private lateinit var dimSwitch : SwitchCompat
    private lateinit var btnDonate : Button

    private lateinit var btnExport : Button
    private lateinit var btnImport : Button

    private lateinit var radio20 : RadioButton
    private lateinit var radio50 : RadioButton
    private lateinit var radio100 : RadioButton
    private lateinit var radio200 : RadioButton
    private lateinit var radio400 : RadioButton
    private lateinit var radioAll : RadioButton

    private lateinit var radioGone : RadioButton
    private lateinit var radioStay : RadioButton

    private lateinit var radioCard : RadioButton
    private lateinit var radioListCard : RadioButton

    private lateinit var checkModel : CheckBox
    private lateinit var checkType : CheckBox
    private lateinit var checkUnlock : CheckBox
    private lateinit var checkCountry : CheckBox
    private lateinit var checkRarity : CheckBox
    private lateinit var checkYear : CheckBox

    private lateinit var settingsLayout : ScrollView

    private lateinit var radioButtons : Array<RadioButton>

    private lateinit var backupDir : File

    /**
     * Set only by permissionInit, below Android Q, when storage permission is already held. The
     * pre-Q branches of exportDB and importDB read it, which is why a newly granted permission
     * leads to a restart instead of a direct call.
     */
    private lateinit var finalDir : File

    /**
     * Created only from Android Q on; the Q+ branches of exportDB, importDB and checkPermissionR
     * rely on it.
     */
    private lateinit var manager : StorageManagerCompat
    /**
     * Folder grant stored under the key defroot, read again from manager before each use; null
     * when none is saved.
     */
    private var root: Root? = null
    /**
     * File chooser launcher used by selectFileForResult. It shares its name with the two-argument
     * function below, and a call with an Intent and a token resolves to that function, which
     * registers its own launcher for folder access.
     */
    private lateinit var startForResult: ActivityResultLauncher<Intent>

    /**
     * Used both as permission request codes and, as strings, as values of the token and
     * token_start extras that carry a pending step across a restart; the two must differ.
     */
    private val importPermissionToken = 14111
    private val exportPermissionToken = 14112

    /**
     * super finishes this activity, then MainActivity is started fresh, the same as the up button
     * does.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        openMainActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView to take effect, so a
        // theme change is applied by restarting the activity.
        if(MainApplication.getStringState("theme") == "default"){
            setTheme(R.style.DefaultTheme_Settings)
        } else if(MainApplication.getStringState("theme") == "blue_indigo"){
            setTheme(R.style.BlueIndigo_Settings)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_layout)
        // Order matters: init must bind the views before permissionInit writes exportPath, and the
        // launcher registered in permissionInit must exist before afterPermissionAccepted can
        // reach selectFileForResult through importDB.
        init()
        listenersInit()
        permissionInit()
        afterPermissionAccepted()
        beforePermissionAccepted()
    }

    private fun beforePermissionAccepted(){
        // token_start is set by checkPermissionR with start false. Restarts reuse this same intent
        // object, so the extra is removed to stop the step from running again on the next restart.
        val check = intent.getStringExtra("token_start")
        if(check == exportPermissionToken.toString()){
            intent.removeExtra("token_start")
            checkPermissionR(exportPermissionToken, true)
        } else if(check == importPermissionToken.toString()){
            intent.removeExtra("token_start")
            checkPermissionR(importPermissionToken, true)
        }
    }

    private fun afterPermissionAccepted() {
        // token is set by onRequestPermissionsResult or requireRestart once access exists. It is
        // removed before the work runs, so a later restart with this same intent does not repeat
        // it.
        val check = intent.getStringExtra("token")
        if(check == exportPermissionToken.toString()) {
            intent.removeExtra("token")
            exportDB()
        } else if(check == importPermissionToken.toString()){
            intent.removeExtra("token")
            importDB()
        }
    }

    private fun permissionInit() {
        // Below Android Q, finalDir is derived through Functions.getBaseDir from this app's
        // external files dir plus MainApplication.backupFolder. It is built only when the runtime
        // storage permissions are already held.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Functions.checkPermissions(applicationContext)) {
                try {
                    backupDir =
                        File(applicationContext.getExternalFilesDir("")!!.absolutePath)
                    val baseDir = Functions.getBaseDir(backupDir)
                    finalDir = File(baseDir + MainApplication.backupFolder)
                    exportPathVar = Functions.getBaseDir(File(Functions.getBaseDir(finalDir)))
                } catch (e: Exception) {
                    // If building the paths throws, the activity restarts itself with the same
                    // intent.
                    startActivity(intent)
                    finish()
                }
            }
        } else {
            manager = StorageManagerCompat(this)
            // A null token only checks an existing grant and fills exportPathVar. With no usable
            // grant, it deletes defroot and, since null matches neither token, asks for nothing.
            checkPermissionR(null, true)
        }
        if (!exportPathVar.isNullOrEmpty()) {
            exportPath.text = exportPathVar
        }
        // The picked content Uri is turned into a path by getFilePath and handed to
        // Executor.importDialog. A cancel, empty result data or an unresolved path each end in a
        // No File Chosen toast.
        startForResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                if (data != null) {
                    val selectedFile = getFilePath(applicationContext, data.data!!)
                    if (selectedFile != null) Executor.importDialog(selectedFile, this)
                    else Toasty.error(applicationContext, "No File Chosen", Toast.LENGTH_SHORT, true).show()
                } else {
                    Toasty.error(applicationContext, "No File Chosen", Toast.LENGTH_SHORT, true).show()
                }
            } else {
                Toasty.error(applicationContext, "No File Chosen", Toast.LENGTH_SHORT, true).show()
            }
        }
    }

    private fun init() {
        supportActionBar?.title = "Settings"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        exportPath = findViewById(R.id.exportPath)

        themeSwitch = findViewById(R.id.themeSwitch)
        dimSwitch = findViewById(R.id.dimSwitch)
        dynamicPicSwitch = findViewById(R.id.dynamicImageSwitch)
        btnDonate = findViewById(R.id.paypalBtn)

        btnExport = findViewById(R.id.exportBtn)
        btnImport = findViewById(R.id.importBtn)

        radio20 = findViewById(R.id.radioButton20)
        radio50 = findViewById(R.id.radioButton50)
        radio100 = findViewById(R.id.radioButton100)
        radio200 = findViewById(R.id.radioButton200)
        radio400 = findViewById(R.id.radioButton400)
        radioAll = findViewById(R.id.radioButtonMax)

        radioGone = findViewById(R.id.radioButtonGone)
        radioStay = findViewById(R.id.radioButtonStay)

        radioCard = findViewById(R.id.radioCardView)
        radioListCard = findViewById(R.id.radioListCardView)

        checkModel = findViewById(R.id.checkBoxModel)
        checkType = findViewById(R.id.checkBoxType)
        checkUnlock = findViewById(R.id.checkBoxUnlock)
        checkCountry = findViewById(R.id.checkBoxCountry)
        checkRarity = findViewById(R.id.checkBoxRarity)
        checkYear = findViewById(R.id.checkBoxYear)

        settingsLayout = findViewById(R.id.layoutSettings)

        // Every radio button goes through radioBtnResolver, which tells them apart by their label
        // text.
        radioButtons = arrayOf(radioGone, radioStay, radioCard, radioListCard, radio20, radio50, radio100, radio200, radio400, radioAll)

        // Each switch changes only when the stored string is one of its two known values; anything
        // else leaves the layout default.
        if(MainApplication.getStringState("overlay_enabled") == "false"){
            dimSwitch.isChecked = false
        } else if(MainApplication.getStringState("overlay_enabled") == "true"){
            dimSwitch.isChecked = true
        }

        if(MainApplication.getStringState("dynamic_loading") == "false"){
            dynamicPicSwitch.isChecked = false
        } else if(MainApplication.getStringState("dynamic_loading") == "true"){
            dynamicPicSwitch.isChecked = true
        }

        if(MainApplication.getStringState("theme") == "default"){
            themeSwitch.isChecked = false
        } else if(MainApplication.getStringState("theme") == "blue_indigo"){
            themeSwitch.isChecked = true
        }

        // The stored page size picks one button, and radioBtnResolver saves the same value again
        // while unchecking the others.
        if(MainApplication.getStringState("radio_items_per_page") == "20"){
            radioBtnResolver(radio20)
        }
        if(MainApplication.getStringState("radio_items_per_page") == "50"){
            radioBtnResolver(radio50)
        }
        if(MainApplication.getStringState("radio_items_per_page") == "100"){
            radioBtnResolver(radio100)
        }
        if(MainApplication.getStringState("radio_items_per_page") == "200"){
            radioBtnResolver(radio200)
        }
        if(MainApplication.getStringState("radio_items_per_page") == "400"){
            radioBtnResolver(radio400)
        }
        if(MainApplication.getStringState("radio_items_per_page") == "all"){
            radioBtnResolver(radioAll)
        }

        // Any value other than remains, including a missing one, selects radioGone, and
        // radioBtnResolver then stores disappears.
        if(MainApplication.getStringState("radio_item_check") == "remains"){
            radioBtnResolver(radioStay)
        } else {
            radioBtnResolver(radioGone)
        }

        if(MainApplication.getStringState("radio_item_view") == "card"){
            radioBtnResolver(radioCard)
        } else if(MainApplication.getStringState("radio_item_view") == "card_list"){
            radioBtnResolver(radioListCard)
        }

        // Search filters are stored as the strings true or false; any other value reads as
        // unchecked.
        checkModel.isChecked = MainApplication.getStringState("search_model") == "true"
        checkCountry.isChecked = MainApplication.getStringState("search_country") == "true"
        checkYear.isChecked = MainApplication.getStringState("search_year") == "true"
        checkRarity.isChecked = MainApplication.getStringState("search_rarity") == "true"
        checkUnlock.isChecked = MainApplication.getStringState("search_unlock") == "true"
        checkType.isChecked = MainApplication.getStringState("search_type") == "true"

        if(MainApplication.getStringState("theme") == "default"){
            Paris.style(settingsLayout).apply(R.style.DefaultTheme_Settings_Layout)
        } else if(MainApplication.getStringState("theme") == "blue_indigo"){
            Paris.style(settingsLayout).apply(R.style.BlueIndigo_Settings_Layout)
        }

        btnImport.style(R.style.Settings_Button)
        btnExport.style(R.style.Settings_Button)

        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.pureBlack)
    }

    private fun listenersInit() {
        // Click listeners read isChecked after the toggle has already flipped, so the saved value
        // is the new state.
        dimSwitch.setOnClickListener {
            if(dimSwitch.isChecked){
                MainApplication.setState("overlay_enabled", "true")
            } else {
                MainApplication.setState("overlay_enabled", "false")
            }
        }
        dynamicPicSwitch.setOnClickListener {
            if(dynamicPicSwitch.isChecked){
                MainApplication.setState("dynamic_loading", "true")
            } else {
                MainApplication.setState("dynamic_loading", "false")
            }
        }
        // Restarting with the same intent runs onCreate again, which applies the newly saved theme
        // before the views are built.
        themeSwitch.setOnClickListener {
            if(themeSwitch.isChecked){
                MainApplication.setState("theme", "blue_indigo")
                startActivity(intent)
                finish()
            } else {
                MainApplication.setState("theme", "default")
                startActivity(intent)
                finish()
            }
        }

        btnExport.setOnClickListener { exportDB() }
        btnImport.setOnClickListener { importDB() }
        btnDonate.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri
                        .parse("https://www.paypal.me/exampleuser")
                )
            )
        }

        for (radioBtn in radioButtons){
            radioBtn.setOnClickListener { radioBtnResolver(radioBtn) }
        }
        // Boolean.toString yields true or false, the same strings init compares against.
        checkModel.setOnClickListener { MainApplication.setState("search_model", checkModel.isChecked.toString())}
        checkCountry.setOnClickListener { MainApplication.setState("search_country", checkCountry.isChecked.toString())}
        checkYear.setOnClickListener { MainApplication.setState("search_year", checkYear.isChecked.toString())}
        checkRarity.setOnClickListener { MainApplication.setState("search_rarity", checkRarity.isChecked.toString())}
        checkUnlock.setOnClickListener { MainApplication.setState("search_unlock", checkUnlock.isChecked.toString())}
        checkType.setOnClickListener { MainApplication.setState("search_type", checkType.isChecked.toString())}
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was interrupted; it is handled like a denial.
        if (grantResults.isNotEmpty()) {
            var isPermissionsGranted = true

            // A single denial among the two storage permissions counts as not granted.
            for (i in grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    isPermissionsGranted = false
                    break
                }
            }

            if (isPermissionsGranted) {
                // The request code is the export or import token from setupPermissions. The
                // restart lets permissionInit build finalDir now that permission is held, and then
                // afterPermissionAccepted runs the pending step.
                startActivity(intent.putExtra("token", requestCode.toString()))
                finish()
            } else {
                Toasty.error(
                    MainApplication.applicationContext(),
                    "Permission Not Granted",
                    Toast.LENGTH_SHORT,
                    true
                ).show()
            }
        } else {
            Toasty.error(
                MainApplication.applicationContext(),
                "Permission Not Granted",
                Toast.LENGTH_SHORT,
                true
            ).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        openMainActivity()
        return true
    }

    /**
     * Turns a picked Uri into a filesystem path. Document Uris from the three known providers are
     * rewritten first. Then content Uris are queried for their data column and file Uris give
     * their path. Any other scheme returns null.
     */
    private fun getFilePath(context: Context, uri: Uri): String? {
        var finalUri = uri
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        if (DocumentsContract.isDocumentUri(context, finalUri)) {
            if (isExternalStorageDocument(finalUri)) {
                // The document id is split on colons and only the second piece is kept; for
                // example, primary:Backups/backup.owned gives Backups/backup.owned, which is
                // appended after a slash to the base of this app's external files dir.
                val docId = DocumentsContract.getDocumentId(finalUri)
                val split = docId.split(":").toTypedArray()
                return Functions.getBaseDir(applicationContext.getExternalFilesDir("")!!) + "/" + split[1]
            } else if (isDownloadsDocument(finalUri)) {
                // The id must parse as a Long. It is appended to the public downloads content Uri,
                // which is then queried below without a selection.
                val id = DocumentsContract.getDocumentId(finalUri)
                finalUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    java.lang.Long.valueOf(id)
                )
            } else if (isMediaDocument(finalUri)) {
                // For an id like image:42, the Uri becomes the external images table and the query
                // below is narrowed to _id=42. An unknown type keeps the document Uri but still
                // gets the _id selection.
                val docId = DocumentsContract.getDocumentId(finalUri)
                val split = docId.split(":").toTypedArray()
                val type = split[0]
                finalUri = when (type) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> finalUri
                }
                selection = "_id=?"
                selectionArgs = arrayOf(
                    split[1]
                )
            }
        }
        if ("content".equals(finalUri.scheme, ignoreCase = true)) {
            // For this authority, the last path segment is returned without any query.
            if (isGooglePhotosUri(finalUri)) {
                return finalUri.lastPathSegment
            }
            var cursor: Cursor? = null
            val projection = arrayOf(
                MediaStore.Images.Media.DATA
            )
            try {
                // Only the first row's data column is read. A null cursor, a missing column or any
                // query error is logged and yields null, and the cursor is closed either way.
                cursor = context.contentResolver.query(finalUri, projection, selection, selectionArgs, null)
                val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                if (cursor.moveToFirst()) {
                    return cursor.getString(columnIndex)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
            return null
        } else if ("file".equals(finalUri.scheme, ignoreCase = true)) {
            return finalUri.path
        }
        return null
    }

    /**
     * Each of these helpers only compares the Uri authority with one fixed provider authority.
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * The code comes back as requestCode in onRequestPermissionsResult. Nothing is requested when
     * both permissions are already held.
     */
    private fun setupPermissions(code: Int) {
        if (!Functions.checkPermissions(applicationContext)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), code
            )
        }
    }

    private fun exportDB() {
        // Functions.getAllOwned runs before MainApplication.ownedCars is checked.
        Functions.getAllOwned()
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Functions.checkPermissions(MainApplication.applicationContext())) {
                // Below Q, the first writeSettings call is made only when ownedCars is non-empty.
                // The second, with finalDir, runs in either case, and the label then shows
                // finalDir.
                if (MainApplication.ownedCars.isNotEmpty()) {
                    Functions.writeSettings(MainApplication.applicationContext(), null, null)
                }
                Functions.writeSettings(MainApplication.applicationContext(), finalDir.absolutePath, null)
                exportPath.text = finalDir.absolutePath
            } else {
                setupPermissions(exportPermissionToken)
            }
        } else {
            // Without a saved defroot grant, checkPermissionR restarts the activity to ask for a
            // folder; with a grant, exportR writes at once.
            root = manager.getRoot("defroot")
            if (root == null) {
                checkPermissionR(exportPermissionToken, false)
            } else {
                exportR()
            }
        }
    }

    private fun importDB() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Functions.checkPermissions(applicationContext)) {
                // Below Q, an existing backup.owned under the base of finalDir is imported
                // directly; otherwise the user picks a file through the chooser launcher.
                if (File(Functions.getBaseDir(finalDir), "/backup.owned").exists()) {
                    importDBThread()
                } else {
                    selectFileForResult()
                }
            } else {
                setupPermissions(importPermissionToken)
            }
        } else {
            // From Q on, a folder grant is required. For import, setupPermR has already checked
            // that backup.owned exists there before the restart that leads here.
            root = manager.getRoot("defroot")
            if (root == null) {
                checkPermissionR(importPermissionToken, false)
            } else {
                importDBThread()
            }
        }
    }

    /**
     * Runs on the worker thread of importDBThread. Every car is first reset to not owned with
     * quantity 0, one DAO update per row, so cars absent from the backup end up unowned. The
     * backup is then read, and Functions.getAllOwned runs last.
     */
    private fun importTask() {
        for (car in MainApplication.database.carDao().getAll()) {
            car.owned = false
            car.quantity = 0
            MainApplication.database.carDao().update(car)
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Pre-Q read errors are caught and shown as a toast with the exception text.
            try {
                Functions.readSettings(
                    applicationContext,
                    finalDir.absolutePath + "/backup.owned",
                    null
                )
                Toasty.info(applicationContext, "Done!", Toast.LENGTH_SHORT, true).show()
            } catch (e: Exception) {
                Toasty.error(applicationContext, e.toString(), Toast.LENGTH_SHORT, true).show()
            }
        } else {
            importR()
        }
        Functions.getAllOwned()
    }

    private fun importDBThread() {
        // The loading dialog is created on the UI thread and is shown and dismissed through it,
        // while the database work runs on a new thread.
        val dialog = PopUpWindow.showLoading(this)
        Thread {
            // Looper.prepare gives this thread a looper, which the Toasty calls inside importTask
            // need to create toasts off the main thread.
            Looper.prepare()
            runOnUiThread { dialog.show() }
            importTask()
            Handler(Looper.getMainLooper()).post { runOnUiThread { dialog.dismiss() } }
            // quitSafely is called before loop, so loop handles what is already queued and then
            // returns, letting the thread end.
            Looper.myLooper()?.quitSafely()
            Looper.loop()
        }.start()
    }

    // With start == false the activity restarts and re-enters here with start == true
    private fun checkPermissionR(token: Int?, start: Boolean) {
        // The token is stored as a string; a null token becomes the text null, which matches
        // neither token on return.
        if(!start){
            startActivity(intent.putExtra("token_start", token.toString()))
            finish()
        } else {
            // A saved grant is kept only if access is still granted and backup.owned exists in it.
            // The label then shows the document path after /document/primary:; for example,
            // /document/primary:Backups/backup.owned shows Backups/backup.owned.
            root = manager.getRoot("defroot")
            if (root != null && root!!.isAccessGranted(this)) {
                val docFile =
                    DocumentFileCompat.peekFile(root!!.toRootDirectory(this)!!, "backup.owned", null)
                if (docFile != null) {
                    exportPathVar = docFile.uri.path?.substringAfter("/document/primary:")
                } else {
                    manager.deleteRoot("defroot")
                }
            } else {
                // The stale grant is dropped before asking again. If requireExternalAccess returns
                // null, nothing is launched.
                manager.deleteRoot("defroot")
                if (token == exportPermissionToken) {
                    val intent = manager.requireExternalAccess(this)
                    if (intent != null) {
                        startForResult(intent, exportPermissionToken)
                    }
                } else if (token == importPermissionToken) {
                    val intent = manager.requireExternalAccess(this)
                    if (intent != null) {
                        startForResult(intent, importPermissionToken)
                    }
                }
            }
        }
    }

    private fun setupPermR(data: Intent, requestCode: Int) {
        // Called with the folder picked in the access request. The grant is saved under defroot
        // first, so peekFile can look inside that folder.
        root = manager.addRoot(this, "defroot", data)
        val rootDir = root?.toRootDirectory(this)
        var problem = false
        // For import, a folder without backup.owned is rejected and its grant deleted. For export,
        // an empty backup.owned is created, so checkPermissionR, which drops grants lacking that
        // file, keeps this one after the restart.
        if (rootDir != null && DocumentFileCompat.peekFile(rootDir, "backup.owned", null) == null) {
            if (requestCode == importPermissionToken) {
                problem = true
            } else if (requestCode == exportPermissionToken) {
                val file = DocumentFileCompat.getFile(rootDir, "backup.owned", "")
                val outputStream = contentResolver.openOutputStream(file!!.uri)
                outputStream?.close()
            }
        }
        if (requestCode == importPermissionToken) {
            if (!problem) {
                requireRestart(importPermissionToken)
            } else {
                manager.deleteRoot("defroot")
                Toasty.error(MainApplication.applicationContext(), "Backup File (backup.owned) Not Found", Toast.LENGTH_SHORT, true).show()
            }
        } else if (requestCode == exportPermissionToken) {
            requireRestart(exportPermissionToken)
        }
    }

    private fun requireRestart(token: Int) {
        // token_start is overwritten so beforePermissionAccepted does not ask again, and token
        // makes afterPermissionAccepted run the export or import after the restart.
        intent.putExtra("token_start", "")
        intent.putExtra("token", token.toString())
        startActivity(intent)
        finish()
    }

    private fun exportR() {
        // Any existing backup.owned is deleted and a new one created, then the settings are
        // written to its output stream. exportDB calls this only after getRoot returned a grant.
        root = manager.getRoot("defroot")
        val rootDir = root?.toRootDirectory(this)!!
        val docFile =
            DocumentFileCompat.peekFile(rootDir, "backup.owned", null)
        docFile?.delete()
        val file = DocumentFileCompat.getFile(rootDir, "backup.owned", "")
        val outputStream = contentResolver.openOutputStream(file!!.uri)
        Functions.writeSettings(MainApplication.applicationContext(), null, outputStream)
    }

    private fun importR() {
        // When backup.owned is missing from the granted folder, nothing is read and no toast is
        // shown; importTask has already reset every car by then.
        root = manager.getRoot("defroot")
        val docFile =
            DocumentFileCompat.peekFile(root?.toRootDirectory(this)!!, "backup.owned", null)
        if (docFile != null) {
            val inputStream = contentResolver.openInputStream(docFile.uri)
            Functions.readSettings(applicationContext, null, inputStream)
            Toasty.info(applicationContext, "Done!", Toast.LENGTH_SHORT, true).show()
        }
    }

    private fun selectFileForResult() {
        // Any MIME type is accepted; the result goes to the launcher registered in permissionInit.
        var intent = Intent()
        intent.type = "*/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent = Intent.createChooser(intent, "Select a file")
        startForResult.launch(intent)
    }

    private fun startForResult(intent: Intent, requestCode: Int) {
        // Registers a new launcher on each call. The result hands the picked folder Intent to
        // setupPermR with the same token, and a cancel or empty result shows a toast.
        val startForResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                if (data != null) {
                   setupPermR(data, requestCode)
                } else {
                    Toasty.error(applicationContext, "You must specify the folder", Toast.LENGTH_SHORT, true).show()
                }
            } else if (result.resultCode == RESULT_CANCELED) {
                Toasty.error(MainApplication.applicationContext(), "You must specify the folder", Toast.LENGTH_SHORT, true).show()
            }
        }
        startForResult.launch(intent)
    }

    private fun radioBtnResolver(radioBtn : RadioButton){
        // Buttons are matched by their displayed text, so each branch must equal a layout label
        // exactly, and unknown text does nothing. Each branch checks one button in its group,
        // unchecks the rest of that group and saves the stored value; for example, the All label
        // saves all.
        when (radioBtn.text.toString()){
            "20" -> {
                radio20.isChecked = true
                radio50.isChecked = false
                radio100.isChecked = false
                radio200.isChecked = false
                radio400.isChecked = false
                radioAll.isChecked = false
                MainApplication.setState("radio_items_per_page", "20")
            }
            "50" -> {
                radio20.isChecked = false
                radio50.isChecked = true
                radio100.isChecked = false
                radio200.isChecked = false
                radio400.isChecked = false
                radioAll.isChecked = false
                MainApplication.setState("radio_items_per_page", "50")
            }
            "100" -> {
                radio20.isChecked = false
                radio50.isChecked = false
                radio100.isChecked = true
                radio200.isChecked = false
                radio400.isChecked = false
                radioAll.isChecked = false
                MainApplication.setState("radio_items_per_page", "100")
            }
            "200" -> {
                radio20.isChecked = false
                radio50.isChecked = false
                radio100.isChecked = false
                radio200.isChecked = true
                radio400.isChecked = false
                radioAll.isChecked = false
                MainApplication.setState("radio_items_per_page", "200")
            }
            "400" -> {
                radio20.isChecked = false
                radio50.isChecked = false
                radio100.isChecked = false
                radio200.isChecked = false
                radio400.isChecked = true
                radioAll.isChecked = false
                MainApplication.setState("radio_items_per_page", "400")
            }
            "All" -> {
                radio20.isChecked = false
                radio50.isChecked = false
                radio100.isChecked = false
                radio200.isChecked = false
                radio400.isChecked = false
                radioAll.isChecked = true
                MainApplication.setState("radio_items_per_page", "all")
            }
            "Disappears from the list" -> {
                radioGone.isChecked = true
                radioStay.isChecked = false
                MainApplication.setState("radio_item_check", "disappears")
            }
            "Remains on the list" -> {
                radioGone.isChecked = false
                radioStay.isChecked = true
                MainApplication.setState("radio_item_check", "remains")
            }
            "Grid Card View" -> {
                radioListCard.isChecked = false
                radioCard.isChecked = true
                MainApplication.setState("radio_item_view", "card")
            }
            "List Card View" -> {
                radioListCard.isChecked = true
                radioCard.isChecked = false
                MainApplication.setState("radio_item_view", "card_list")
            }
        }
    }

    private fun openMainActivity() {
        // Used by both back and up navigation; finishing here keeps this settings screen off the
        // back stack.
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
