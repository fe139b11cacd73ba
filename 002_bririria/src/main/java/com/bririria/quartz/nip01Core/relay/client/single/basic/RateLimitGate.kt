package com.bririria.quartz.nip01Core.relay.client.single.basic

import com.bririria.quartz.nip01Core.relay.commands.toClient.ClosedMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.CountMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.EoseMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.MachineReadablePrefix
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.commands.toClient.OkMessage
import com.bririria.quartz.nip01Core.relay.commands.toRelay.CloseCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.Command
import com.bririria.quartz.nip01Core.relay.commands.toRelay.CountCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.EventCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.ReqCmd
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import com.bririria.quartz.utils.concurrent.PlatformLock
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Holds outbound REQ/COUNT/EVENT commands on a single connection while a relay's back-off for
 * their type lasts, and sends them once it has passed.
 */
internal class RateLimitGate(
  private val scope: CoroutineScope,
  send: (Command) -> Boolean = { false },
  private val refresh: (Command) -> Command? = { it },
  private val onHold: (Command) -> Unit = {},
  private val maxDelayMs: Long = MAX_DELAY_MS,
  private val clock: () -> Long = TimeUtils::nowMillis,
) {
  /**
   * Replaceable through [bind], so a gate can be built before the writer it sends through
   * exists. Unbound, nothing is sent.
   */
  @Volatile
  private var send: (Command) -> Boolean = send

  fun bind(send: (Command) -> Boolean) {
    // A send already under way keeps using the previous function. Later reads see the new one.
    this.send = send
  }

  private val lock = PlatformLock()

  /** One queue per command type, so COUNT throttling cannot hold REQ or EVENT. */
  private val lanes = HashMap<String, Lane>()

  /** Bumped on every disconnect, so a held command can never be written onto a newer socket. */
  private var connection = 0L

  /** Ids of outstanding COUNTs, so a CLOSED for one is routed to the COUNT lane. */
  private val counts = HashSet<String>()

  interface Owner {
    /** Returns what goes out in place of [held]; null sends nothing. */
    fun onRelease(
      relay: NormalizedRelayUrl,
      held: Command,
    ): Command? = held

    /** Called when [cmd] joins a back-off queue. */
    fun onHeld(
      relay: NormalizedRelayUrl,
      cmd: Command,
    ) {}
  }

  /** Routes the relay's answer in [msg] to the lane of the command it answers. */
  fun onIncoming(msg: Message) {
    when (msg) {
      is OkMessage -> answered("EVENT", msg.eventId, msg.success, msg.message, msg.retryAfterMs)
      // a CLOSED closes a REQ or a COUNT; the held ids say which
      is ClosedMessage -> {
        val type =
          lock.withLock {
            // An id not recorded as a COUNT is treated as a REQ. Removing it here means only the
            // first CLOSED reaches the COUNT lane.
            if (counts.remove(msg.subId)) "COUNT" else "REQ"
          }
        answered(type, msg.subId, success = false, closeMessage = msg.message, retryAfterMs = msg.retryAfterMs)
      }

      is EoseMessage -> answered("REQ", msg.subId, success = true, closeMessage = "", retryAfterMs = null)

      is CountMessage -> {
        lock.withLock { counts.remove(msg.queryId) }
        answered("COUNT", msg.queryId, success = true, closeMessage = "", retryAfterMs = null)
      }

      else -> {}
    }
  }

  /**
   * Queues [cmd] if its kind is already waiting out a back-off and returns false; returns true to
   * send.
   */
  fun admit(cmd: Command): Boolean {
    val type: String
    val key: String
    when (cmd) {
      is ReqCmd -> {
        type = "REQ"
        key = cmd.subId
      }

      is EventCmd -> {
        type = "EVENT"
        key = cmd.event.id
      }

      is CountCmd -> {
        type = "COUNT"
        key = cmd.queryId
      }

      is CloseCmd -> {
        lock.withLock {
          counts.remove(cmd.subId)
          // The id is dropped from both lanes, because a CLOSE does not say whether it ends a REQ
          // or a COUNT.
          lanes["REQ"]?.closed(cmd.subId)
          lanes["COUNT"]?.closed(cmd.subId)
        }
        return true
      }

      // other commands are never held
      else -> return true
    }

    val admitted =
      lock.withLock {
        when (cmd) {
          is ReqCmd -> counts.remove(key)
          is CountCmd -> counts.add(key)
          else -> {}
        }

        val lane = lanes[type]
        if (lane == null) {
          true
        } else {
          lane.enqueue(key, cmd)
          false
        }
      }

    // onHold runs after the lock is released, and its failure is only logged, so the command stays
    // queued either way.
    if (!admitted) {
      try {
        onHold(cmd)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("RateLimitGate", "Failed to report a held ${cmd.label()}", e)
      }
    }

    return admitted
  }

  /** True while a lane of [type] is waiting out a back-off. */
  fun isHolding(type: String): Boolean = lock.withLock { type in lanes }

  /** True when no lane is waiting out a back-off. */
  fun isIdle(): Boolean = lock.withLock { lanes.isEmpty() }

  /**
   * Applies a relay's answer to [key]: a back-off within the cap holds the type, and any other
   * answer to the command in flight lets the lane release the next one.
   */
  private fun answered(
    type: String,
    key: String,
    success: Boolean,
    closeMessage: String,
    retryAfterMs: Long?,
  ) {
    // A hint of zero, a negative one or one above maxDelayMs falls through as an ordinary answer,
    // so a 900_000 ms hint with the default cap holds nothing.
    if (retryAfterMs != null && holdsFor(retryAfterMs)) {
      refused(type, key, retryAfterMs)
      return
    }
    // The lane's inFlight stays set here, so only the spacing deadline releases the next command.
    if (!success && MachineReadablePrefix.parse(closeMessage) == MachineReadablePrefix.RATE_LIMITED) {
      // a rate-limited refusal without a usable wait resolves nothing
      return
    }

    val lane =
      lock.withLock {
        val lane = lanes[type] ?: return
        // only the answer to the command in flight ends its wait
        if (lane.inFlight != key) return
        lane.inFlight = null
        // a refusal moved the deadline since the release; keep it
        if (lane.dueAtMs != lane.releasedDueAtMs) return
        lane.dueAtMs = clock()
        lane
      }
    // The wake is sent after the lock is released. trySend on a conflated channel never suspends.
    lane.wake.trySend(Unit)
  }

  /** The socket under this gate is gone: nothing held survives it, nothing recorded after it counts. */
  fun onDisconnected() =
    lock.withLock {
      // A release taken before this increment sees a different connection value and is not
      // written.
      connection++
      counts.clear()
      for (lane in lanes.values) lane.clearQueue()
    }

  /** Whether a wait this gate holds for, given the cap it enforces. */
  private fun holdsFor(delayMs: Long): Boolean = delayMs in 1..maxDelayMs

  private fun refused(
    type: String,
    key: String,
    retryAfterMs: Long,
  ) {
    // With clock() at 1000 and a retry of 5000 ms, the type is held until 6000.
    val dueAt = clock() + retryAfterMs
    val starts =
      lock.withLock {
        val lane = lanes[type]
        if (lane == null) {
          val created = Lane(dueAt, longestBackOffMs = retryAfterMs)
          lanes[type] = created
          return@withLock created
        }
        if (lane.inFlight == key) lane.inFlight = null
        // once draining, a refused id rejoins at the head of the queue
        if (lane.draining) lane.refused += key
        // several commands can be refused in the same instant, so the later deadline wins
        if (dueAt > lane.dueAtMs) lane.dueAtMs = dueAt
        if (retryAfterMs > lane.longestBackOffMs) lane.longestBackOffMs = retryAfterMs
        null
      }
    // The drain is launched after the lock is released, and only by the refusal that created the
    // lane, so each lane has one drain.
    starts?.let { scope.launch { drain(type, it) } }
  }

  /**
   * One pass per lane: wait for its dueAt, send the head at that moment, push the deadline forward
   * and iterate until the lane is empty, then discard it.
   */
  private suspend fun drain(
    type: String,
    lane: Lane,
  ) {
    while (true) {
      var due: Command? = null
      var releasingKey: String? = null
      // read under the lock it is compared under, and compared at commit below: a write may
      // only carry the socket it was gated for
      var takenOn = 0L
      var nextAt = 0L
      val waitMs =
        lock.withLock {
          // stop once this lane is no longer the one registered for its type
          if (lanes[type] !== lane) return
          val now = clock()
          val left = lane.dueAtMs - now
          if (left <= 0L) {
            // An empty lane keeps holding its type until its deadline passes, so a command
            // admitted meanwhile still waits.
            if (lane.isEmpty) {
              lanes.remove(type)
              return
            }
            due = lane.removeFirst()
            releasingKey = lane.releasing
            takenOn = connection
            // from now on, a refused id rejoins at the head of the queue
            lane.draining = true
            // the release takes a command off the queue, so its back-off is now owed by the next one
            nextAt = now + lane.spacing()
            lane.dueAtMs = nextAt
            lane.releasedDueAtMs = nextAt
          }
          left
        }

      due?.let { held ->
        // only write while the socket the command was taken on is still the current one
        val sent =
          try {
            val stillValid = {
              lock.withLock { connection == takenOn }
            }
            // Validity is checked before refresh and again inside writeIf, so a disconnect during
            // refresh still stops the write.
            if (stillValid()) refreshed(held)?.let { writeIf(it, stillValid) } == true else false
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            Log.w("RateLimitGate", "Failed to send a held ${held.label()}", e)
            false
          }
        var closeAgain = false
        lock.withLock {
          // a CLOSE that arrived mid-release met a command already taken, so it is sent again
          // after the write
          closeAgain = sent && lane.closedWhileReleasing
          lane.releasing = null
          lane.closedWhileReleasing = false
          if (!sent) {
            // nothing was written, so nothing will answer for the in-flight id; if nothing moved
            // the deadline since, the next one may go right away
            lane.inFlight = null
            // Only a deadline still equal to this release's nextAt is pulled back to now, so a
            // refusal recorded during the write keeps its later deadline.
            if (lane.dueAtMs == nextAt) lane.dueAtMs = clock()
          }
        }
        // The repeated CLOSE is sent outside the lock, without a connection check.
        if (closeAgain) releasingKey?.let { closeQuietly(it) }
      }
      // When a command was just taken, the loop runs again at once and the new spacing deadline
      // gives a positive wait. The conflated wake ends the wait early after an answer.
      if (due == null) withTimeoutOrNull(waitMs) { lane.wake.receive() }
    }
  }

  /**
   * Asks for the current form of [held] right before it is sent. A failure falls back to what
   * was queued.
   */
  private fun refreshed(held: Command): Command? =
    try {
      refresh(held)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Log.w("RateLimitGate", "Failed to refresh a held ${held.label()}", e)
      held
    }

  private fun writeIf(
    cmd: Command,
    stillValid: () -> Boolean,
  ): Boolean = stillValid() && send(cmd)

  private fun closeQuietly(subId: String) {
    try {
      send(CloseCmd(subId))
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Log.w("RateLimitGate", "Failed to close $subId", e)
    }
  }

  private class Lane(
    var dueAtMs: Long,
    var longestBackOffMs: Long,
  ) {
    var draining: Boolean = false

    val isEmpty: Boolean get() = order.isEmpty()

    /** The gap kept after a send: the longest back-off seen, plus a tenth of it, plus a millisecond. */
    fun spacing(): Long = longestBackOffMs + longestBackOffMs / SPACING_MARGIN_DIVISOR + 1

    /** Ids refused while the lane was draining; they rejoin at the head of the queue. */
    val refused = HashSet<String>()

    /**
     * The id an answer corresponds to: the command already sent, so a resolution that crosses
     * its release on the wire knows which one it may end.
     */
    var inFlight: String? = null

    /** The id being released, until the drain commits its write. */
    var releasing: String? = null

    /** A CLOSE arrived for the command being released, so the drain closes it again once written. */
    var closedWhileReleasing = false

    /**
     * The deadline [dueAtMs] takes when the drain takes a command off the queue, so an answer can
     * tell whether a refusal moved it since.
     */
    var releasedDueAtMs = 0L

    /** Buffered and conflating: a wake-up that crosses "nothing due yet" must not be lost. */
    val wake = Channel<Unit>(Channel.CONFLATED)

    /** One charge per id: a command waits once, later versions overwrite it. */
    private val order = ArrayDeque<String>()

    private val commands = HashMap<String, Command>()

    fun enqueue(
      key: String,
      cmd: Command,
    ) {
      // A later version of a queued id replaces the stored command but keeps its place in the
      // queue.
      if (commands.put(key, cmd) != null) return
      // an id refused mid-drain goes back to the head of the queue
      if (refused.remove(key)) order.addFirst(key) else order.addLast(key)
    }

    fun closed(key: String) {
      if (commands.remove(key) != null) {
        order.remove(key)
      }
      // a release already taken off the queue cannot be retracted here; the drain closes it
      // after writing
      if (releasing == key) closedWhileReleasing = true
    }

    fun removeFirst(): Command {
      val key = order.removeFirst()
      inFlight = key
      releasing = key
      closedWhileReleasing = false
      // Every key in order has an entry in commands, and enqueue and closed keep the two in step,
      // so this lookup cannot be null.
      return commands.remove(key)!!
    }

    /** Drops everything queued; the lane's deadline stays. */
    fun clearQueue() {
      order.clear()
      commands.clear()
      refused.clear()
      // The deadline and releasing are kept, so the type stays held after a disconnect, and the
      // drain still commits its own release.
      inFlight = null
    }
  }

  companion object {
    /** The longest back-off a gate holds for; a longer hint is not honored. */
    const val MAX_DELAY_MS = 600_000L

    /** A tenth of the longest back-off is added to the spacing. */
    private const val SPACING_MARGIN_DIVISOR = 10

    /** Whether [delayMs] is a back-off within [MAX_DELAY_MS]. */
    fun honors(delayMs: Long): Boolean = delayMs in 1..MAX_DELAY_MS
  }
}
