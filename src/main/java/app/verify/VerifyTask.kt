/*
 * Builds and sends an encrypted challenge to one BLE session, after a delayed hop to the main
 * thread and after every known session is connected. The challenge mixes the session address with
 * a random number and is encrypted with the activity's device key. It is written only when the
 * ciphertext forms one 16-byte block and the connection check returns 1.
 */
package app.verify

import android.os.Handler
import android.os.Looper
import android.util.Log
import ble.BleManager
import ble.Session
import com.galbetra.stick.MainActivity
import com.cynerex.lumicrypt.AES
import core.AppManager
import java.util.Random

class VerifyTask(val activity : MainActivity, val request: Session, val kind:Int): Runnable {
    override fun run() {
        // kind 0 re-posts itself as kind 1 on the main thread after a short delay
        if (kind == 0){
            Handler(Looper.getMainLooper()).postDelayed(
                VerifyTask(activity,request,1),100
            )
            return
        }

        // a session that is not in state 5 gets connected first
        for (d in AppManager.getInstance().getBleManager().sessions){
            if (d.state != 5){
                d.callback = this@VerifyTask.activity
                AppManager.getInstance().getBleManager().connect(d)
                return
            }
        }
        var adv_data = activity.deviceKey
        // Takes the characters at indices 2 through 13; an address shorter than 14 characters
        // throws StringIndexOutOfBoundsException.
        var ble_address = request.address.substring(2, 14)
        AES.getInstance().stringFromJNI()
        var sk = BleManager.hexToBytes(adv_data)
        var randomData = BleManager.hexToBytes(ble_address + ble_address)
        // nextInt(0x7FFF) gives 0 to 0x7FFE; for example, 0x1234 is stored on the session and
        // packed as 0x34, 0x12.
        val challenge = Random().nextInt(0x7FFF)
        request.challenge = challenge
        // challenge: the doubled address followed by the random number (low byte first), 'L', 'M'
        var r1 = byteArrayOf(
            (challenge and 0xFF).toByte(),
            (challenge shr 8).toByte(),
            'L'.code.toByte(),
            'M'.code.toByte()
        )
        var rdata = ByteArray(randomData.size + r1.size)
        System.arraycopy(randomData, 0, rdata, 0, randomData.size)
        System.arraycopy(r1, 0, rdata, randomData.size, r1.size)
        var strEnc = AES.getInstance().encrypt(rdata,sk)
        Log.v("ADV","strEnc is "+ BleManager.bytesToHex(strEnc))
        var command_connect =  AppManager.getInstance().getBleManager()
        if (strEnc.size == 16) {
            // 0xAA 0x9E header, two zero bytes, then the encrypted block
            var sendData = byteArrayOf(
                0xAA.toByte(),0x9E.toByte(),0x00.toByte(),0x00.toByte(),
                strEnc[0].toByte(), strEnc[1].toByte(), strEnc[2].toByte(),strEnc[3].toByte(),
                strEnc[4].toByte(),strEnc[5].toByte(),strEnc[6].toByte(),strEnc[7].toByte(),
                strEnc[8].toByte(),strEnc[9].toByte(),strEnc[10].toByte(), strEnc[11].toByte(),
                strEnc[12].toByte(),strEnc[13].toByte(),strEnc[14].toByte(),strEnc[15].toByte()
            )
            Log.v("ADV","sendData is "+ BleManager.bytesToHex(sendData))
            // The frame is written only when checkConnection returns 1; any other code skips the
            // write without notice.
            var errorcode = command_connect.checkConnection(request)
            if (errorcode == 1) {
                request.write(command_connect.writeCharacteristic,sendData)
            }
        }
        // These lines run even when nothing was written, so the session joins verifyingSessions
        // either way.
        activity.messageHelper.showMessage(activity,"verify:"+request.address)
        activity.verifyingSessions.add(request)
    }
}
