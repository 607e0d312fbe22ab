/*
 * Checks that a ResultWaiter built with the 3A checker ignores results until AE, AF and AWB have
 * all settled, then completes its future with that same result.
 */
package camera2

import android.hardware.camera2.CameraMetadata.CONTROL_AE_STATE_CONVERGED
import android.hardware.camera2.CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED
import android.hardware.camera2.CameraMetadata.CONTROL_AE_STATE_SEARCHING
import android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN
import android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
import android.hardware.camera2.CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
import android.hardware.camera2.CameraMetadata.CONTROL_AWB_STATE_CONVERGED
import android.hardware.camera2.CameraMetadata.CONTROL_AWB_STATE_SEARCHING
import cameracore.TagBundle
import checks.ResultChecker
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ResultWaiterTest {
    /**
     * Builds a result holding the three 3A state tags; a null awb leaves the AWB key out entirely,
     * so a missing state can be tested.
     */
    private fun states(
        ae: Int,
        af: Int,
        awb: Int?,
    ): TagBundle {
        val result = TagBundle()
        result.tags["android.control.aeState"] = ae
        result.tags["android.control.afState"] = af
        awb?.let { result.tags["android.control.awbState"] = it }
        return result
    }

    @Test
    fun futureCompletesWithTheFirstConverged3AResult() {
        val waiter = ResultWaiter(ResultChecker(22))
        // Each result fails on exactly one state: AE searching, AF scanning, AWB searching, AWB
        // absent. So each call returns false and the future stays pending.
        listOf(
            states(CONTROL_AE_STATE_SEARCHING, CONTROL_AF_STATE_FOCUSED_LOCKED, CONTROL_AWB_STATE_CONVERGED),
            states(CONTROL_AE_STATE_CONVERGED, CONTROL_AF_STATE_ACTIVE_SCAN, CONTROL_AWB_STATE_CONVERGED),
            states(CONTROL_AE_STATE_CONVERGED, CONTROL_AF_STATE_FOCUSED_LOCKED, CONTROL_AWB_STATE_SEARCHING),
            states(CONTROL_AE_STATE_CONVERGED, CONTROL_AF_STATE_FOCUSED_LOCKED, null),
        ).forEach { assertFalse(waiter.onCaptureResult(it)) }
        assertFalse(waiter.future.isDone)
        // Uses the other accepted AE and AF values, so across the test both members of each
        // accepted set pass.
        val converged =
            states(CONTROL_AE_STATE_FLASH_REQUIRED, CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, CONTROL_AWB_STATE_CONVERGED)
        assertTrue(waiter.onCaptureResult(converged))
        assertSame(converged, waiter.future.get())
    }
}
