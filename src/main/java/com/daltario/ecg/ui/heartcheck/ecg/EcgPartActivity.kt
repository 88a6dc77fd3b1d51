/*
 * Shows a captured ECG segment image and lets the user add typed text or a voice recording, then
 * submits them as an expert consultation. After the send is confirmed, the image uploads first.
 * Its returned relative path is joined to a server base URL and passed to the sound step, which
 * uploads the recording only when one exists. The final request then sends the text, image URL and
 * optional sound path. Success sets a flag on ExpertListFragment and closes the screen.
 */
package com.daltario.ecg.ui.heartcheck.ecg

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.invisible
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.tbruyelle.rxpermissions2.RxPermissions
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.SavePicData
import com.daltario.ecg.api.SaveSoundData
import com.daltario.ecg.ui.expert.ExpertListFragment
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle

import io.reactivex.disposables.Disposable

import java.io.File

import kotlinx.android.synthetic.main.activity_ecg_part.*

import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.record.VoiceRecordPlayClickListener

class EcgPartActivity: BaseActivity() {
    /**
     * Read lazily from the intent on first use in initView, then reused as the upload path in
     * sendImage.
     */
    val imagePath by lazy { intent.getStringExtra("imagePath") }
    /**
     * Empty means nothing recorded; each finished recording overwrites it, so only the latest clip
     * is sent.
     */
    var audioPath = ""
    private var disposable: Disposable ?= null

    override fun getLayoutId() = R.layout.activity_ecg_part
    override fun initView(savedInstanceState: Bundle?) {
        mPhotoView.setImageURI(Uri.fromFile(File(imagePath)))
        mRecordBtn.setOnFinishedRecordListener { audioPath, audioTimeLength ->
            this.audioPath = audioPath
            rlyVoice.visible()
            rlyVoice.setOnClickListener(VoiceRecordPlayClickListener(this, this.audioPath, iconVoice, (this.audioPath)))
            tvVoiceLong.text = "$audioTimeLength''"
        }
        mRecordBtn.setCheckRecordPermissionListener {
            // Only a denial gives feedback, as a toast; a grant shows nothing here.
            disposable = RxPermissions(this).request(Manifest.permission.RECORD_AUDIO).subscribe {
                if (!it)
                    toast("缺少录音权限")
            }
        }

        // Hidden until the first recording finishes; invisible rather than gone keeps its layout
        // space.
        rlyVoice.invisible()

        // Toggle between text input and voice recording
        mChangeBtn.click {
            // The text field's visibility is the mode state; hiding it keeps its text, which
            // sendData still sends.
            if (mContentEt.visibility == View.VISIBLE) {
                mContentEt.gone()
                mRecordBtn.visible()
            } else {
                mContentEt.visible()
                mRecordBtn.gone()
            }
        }
        mSendBtn.click {
            XPopup.Builder(this).asConfirm("提示", "确定发送当前片段图给医生进行问诊?") {
                sendImage()
            }.show()
        }
    }

    override fun onDestroy() {
        mRecordBtn.clearCache()
        super.onDestroy()
    }

    private fun sendImage() {
        Apis.saveImgs(mutableListOf(imagePath))
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<SavePicData>(context, loading = getLoading(this, "正在上传图片")){
                override fun onSuccFullData(t: ApiResponse<SavePicData>) {
                    // Only the first upload result is read, since exactly one image path was sent.
                    sendSound(Apis.url("https://www.ecg-server.example:8091") + t.datas[0].relativePath)
                }

                override fun onFail(code: Int, msg: String) {
                    toast("图片上传失败")
                }
            })
    }

    fun sendSound(imgPath: String){
        // With no recording, the sound upload is skipped and sendData falls back to an empty sound
        // path.
        if (audioPath.isNotEmpty()) {
            Apis.addSound(audioPath)
                .bindToLifecycle(this)
                .subscribe(object: RxSubscriber<SaveSoundData>(context, loading = getLoading(this, "正在上传语音")){
                    override fun onSucc(data: SaveSoundData) {
                        sendData(imgPath, data.filePath)
                    }
                })
        } else {
            sendData(imgPath)
        }
    }

    fun sendData(imgPath: String, soundPath: String = ""){
        Apis.addExpert("病情", mContentEt.text.toString(), imgPath, soundPath)
            .bindToLifecycle(this)
            .subscribe(object: RxSubscriber<String>(context, loading = getLoading(this)){
                override fun onSucc(data: String) {
                    toast("提交成功")
                    // Set before finish() so the flag is already raised when this screen closes.
                    ExpertListFragment.needRefreshData = true
                    finish()
                }
            })
    }
}
