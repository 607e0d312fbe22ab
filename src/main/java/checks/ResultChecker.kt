/*
 * Decides whether a capture result's 3A states have all settled, reading each state from the
 * result's tags.
 */
package checks

import android.hardware.camera2.CameraMetadata
import cameracore.TagBundle

/**
 * Checks a capture result; [kind] 22 accepts one whose 3A has converged.
 */
class ResultChecker(
    @JvmField val kind: Int,
) {
    /**
     * A missing key reads as null, which is in neither set and unequal to the AWB constant, so a
     * result lacking any of the three states fails.
     */
    fun check(result: TagBundle): Boolean =
        result.tags["android.control.aeState"] in
            setOf(CameraMetadata.CONTROL_AE_STATE_CONVERGED, CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED) &&
            result.tags["android.control.afState"] in
            setOf(CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED, CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) &&
            result.tags["android.control.awbState"] == CameraMetadata.CONTROL_AWB_STATE_CONVERGED
}
