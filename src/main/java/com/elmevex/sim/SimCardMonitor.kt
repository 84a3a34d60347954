package com.elmevex.sim

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * SimCardMonitor - Monitors SIM card insertion and removal.
 *
 * Uses two signals:
 *  - `TelephonyManager.SIM_STATE_CHANGED` broadcast.
 *  - `SubscriptionManager.OnSubscriptionsChangedListener` (catches swaps /
 *    provisioning changes).
 *
 * Both signals are debounced by 3 seconds before the slot states are compared
 * against the stored baseline. Callbacks are suppressed during a boot guard
 * period after monitoring starts.
 */
class SimCardMonitor(
    private val context: Context,
    private val onSimRemoved: () -> Unit,
    private val onSimInserted: () -> Unit,
) {
    companion object {
        private const val TAG = "ElmeVex"
        private const val DEBOUNCE_MS = 3_000L
        private const val BOOT_GUARD_MS = 10_000L
    }

    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val subscriptionManager =
        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private var simStateReceiver: BroadcastReceiver? = null
    private var subListener: SubscriptionManager.OnSubscriptionsChangedListener? = null
    /**
     * The boot guard is checked when the runnable runs, not when it is scheduled. A change seen
     * early but reconciled after 10 s still fires callbacks.
     */
    private val reconcileRunnable = Runnable { reconcileAllSlots(boundTransition = pastBootGuard()) }

    private var isStarted = false

    private var bootGuardUntil = 0L

    // Per-slot presence + subscriptionId baselines for transition detection.
    private val slotPresent = ConcurrentHashMap<Int, Boolean>()
    private val slotSubId = ConcurrentHashMap<Int, Int>()

    /** Number of physical SIM slots to consider. */
    private fun slotCount(): Int {
        val modems = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            telephonyManager.activeModemCount
        } else {
            @Suppress("DEPRECATION")
            telephonyManager.phoneCount
        }
        // Reporting zero modems would skip every slot, so at least slot 0 is always checked.
        return modems.coerceAtLeast(1)
    }

    /** Per-slot SIM state via the per-slot API where available (API 26+). */
    private fun simStateForSlot(slot: Int): Int =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.getSimState(slot)
            } else if (slot == 0) {
                @Suppress("DEPRECATION")
                telephonyManager.simState
            } else {
                TelephonyManager.SIM_STATE_UNKNOWN
            }
        } catch (_: Exception) {
            // SIM_STATE_UNKNOWN is not a present state, so an error counts as absent unless a
            // subscription names the slot.
            TelephonyManager.SIM_STATE_UNKNOWN
        }

    /**
     * ABSENT, UNKNOWN, NOT_READY and other states count as absent.
     */
    private fun isPresentState(state: Int): Boolean =
        state == TelephonyManager.SIM_STATE_READY ||
            state == TelephonyManager.SIM_STATE_PIN_REQUIRED ||
            state == TelephonyManager.SIM_STATE_PUK_REQUIRED ||
            state == TelephonyManager.SIM_STATE_NETWORK_LOCKED

    private fun pastBootGuard(): Boolean = SystemClock.elapsedRealtime() > bootGuardUntil

    /** Debounced deferral — schedules a single reconcile in 3 s. */
    internal fun scheduleReconcile() {
        // Each call cancels any pending reconcile and reschedules, so under a
        // broadcast storm it only runs once the storm has settled for 3 s.
        mainHandler.removeCallbacks(reconcileRunnable)
        mainHandler.postDelayed(reconcileRunnable, DEBOUNCE_MS)
    }

    /**
     * Compares the live slot state against the stored baseline, fires the
     * callbacks on transitions when [boundTransition] is set, and always
     * updates the baseline to the current live state.
     */
    private fun reconcileAllSlots(boundTransition: Boolean) {
        val subList = try {
            // If the permission is missing, no subscriptions are seen and presence depends on SIM
            // state alone.
            subscriptionManager.activeSubscriptionInfoList ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
        for (slot in 0 until slotCount()) {
            val present = subList.find { it.simSlotIndex == slot }
            val currentSubId = present?.subscriptionId ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
            // A slot counts as present if its SIM state is present or an active subscription names
            // it. On pre-26 devices, slots other than 0 rely on the subscription alone.
            val isPresent = isPresentState(simStateForSlot(slot)) || present != null
            val prevPresent = slotPresent[slot]
            val prevSubId = slotSubId[slot] ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID

            // A null baseline means this slot has never been recorded, so it is only baselined and
            // no callback fires.
            if (boundTransition && prevPresent != null) {
                when {
                    prevPresent && !isPresent -> {
                        Log.d(TAG, "SimCardMonitor: SIM removed (slot $slot)")
                        onSimRemoved()
                    }
                    !prevPresent && isPresent -> {
                        Log.d(TAG, "SimCardMonitor: SIM inserted (slot $slot)")
                        onSimInserted()
                    }
                    // A swap fires only when both IDs are valid and differ. A removal followed by
                    // an insertion within one debounce window shows up here rather than as
                    // separate remove and insert events.
                    isPresent &&
                        currentSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID &&
                        prevSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID &&
                        currentSubId != prevSubId -> {
                        Log.d(TAG, "SimCardMonitor: SIM swapped (slot $slot)")
                        onSimInserted()
                    }
                }
            }
            // The baseline is updated even when callbacks are suppressed, so a change during the
            // boot guard is absorbed and never reported afterwards.
            slotPresent[slot] = isPresent
            slotSubId[slot] = currentSubId
        }
    }


    // ── Public lifecycle ───────────────────────────────────────────────────

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun startMonitoring() {
        if (isStarted) return
        isStarted = true

        // Uses elapsedRealtime so that changes to the wall clock do not shorten or extend the 10 s
        // guard.
        bootGuardUntil = SystemClock.elapsedRealtime() + BOOT_GUARD_MS

        // Capture the baseline without firing callbacks.
        reconcileAllSlots(boundTransition = false)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                scheduleReconcile()
            }
        }

        val filter = IntentFilter("android.intent.action.SIM_STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        simStateReceiver = receiver

        // Adding the listener is posted to the main looper because the listener's callbacks use
        // the looper of the thread that registers it. subListener is therefore still null until
        // the post runs, which adds nothing once monitoring has stopped.
        mainHandler.post {
            if (!isStarted) return@post
            val listener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() {
                    scheduleReconcile()
                }
            }
            try {
                subscriptionManager.addOnSubscriptionsChangedListener(listener)
                subListener = listener
            } catch (e: Exception) {
                Log.w(TAG, "SimCardMonitor: Could not add subscriptions listener", e)
            }
        }

        Log.d(TAG, "SimCardMonitor: Started (baseline=${slotPresent})")
    }

    fun stopMonitoring() {
        if (!isStarted) return
        isStarted = false

        // Cancels a pending reconcile so no callback fires after stopping.
        mainHandler.removeCallbacks(reconcileRunnable)

        simStateReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "SimCardMonitor: Receiver was already unregistered", e)
            }
        }
        simStateReceiver = null

        subListener?.let {
            try {
                subscriptionManager.removeOnSubscriptionsChangedListener(it)
            } catch (e: Exception) {
                Log.w(TAG, "SimCardMonitor: Could not remove subscriptions listener", e)
            }
        }
        subListener = null

        // Clearing the baselines makes the next startMonitoring capture a new baseline instead of
        // comparing against stale slots.
        slotPresent.clear()
        slotSubId.clear()

        Log.d(TAG, "SimCardMonitor: Stopped")
    }
}
