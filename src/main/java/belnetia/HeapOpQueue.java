/*
 * Buffers add and remove operations for sources and runtime bridges, then replays them against a
 * HeapApi. Callers append pairs of OperationKind and payload to pendingOps. applyTo walks that
 * list in insertion order and picks a HeapApi call from both the kind and the payload's runtime
 * type, then empties the list. ADD expects a TempSource or TempRuntimeBridge, while REMOVE expects
 * a String or a RuntimeBridge; any other payload is skipped without error.
 */
package belnetia;

import api.HeapApi;

import io.heap.core.api.plugin.contract.RuntimeBridge;
import io.heap.core.api.plugin.contract.Source;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;

public final class HeapOpQueue {
    // Queued operations, each a kind and its payload.
    public final List<Pair<OperationKind, Object>> pendingOps = new ArrayList<>();

    /**
     * Selects whether applyTo routes a payload to an add call or a remove call.
     */
    public enum OperationKind { ADD, REMOVE }

    /**
     * Carries the three arguments of one addSource call until applyTo replays it; equality covers
     * all three fields.
     */
    public static final class TempSource {
        public Source source;
        public boolean isDefault;
        public Date timestamp;

        public final Source getSource() {
            return source;
        }

        public final boolean isDefault() {
            return isDefault;
        }

        public final Date getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TempSource)) {
                return false;
            }
            TempSource other = (TempSource) o;
            if (!Intrinsics.areEqual(source, other.source)) {
                return false;
            }
            if (isDefault != other.isDefault) {
                return false;
            }
            return Intrinsics.areEqual(timestamp, other.timestamp);
        }

        @Override
        public int hashCode() {
            // Calls hashCode on source and timestamp directly, so both must be non-null before
            // hashing; e.g. hashes 5 and 7 with isDefault true give (5*31+1)*31+7 = 4843.
            return (source.hashCode() * 31 + (isDefault ? 1 : 0)) * 31 + timestamp.hashCode();
        }

        @Override
        public String toString() {
            return "TempSource(source=" + source + ", isDefault=" + isDefault + ", timestamp=" + timestamp + ")";
        }
    }

    /**
     * Carries the two arguments of one addRuntimeBridge call until applyTo replays it.
     */
    public static final class TempRuntimeBridge {
        public RuntimeBridge bridge;
        public Date timestamp;

        public final RuntimeBridge getBridge() {
            return bridge;
        }

        public final Date getTimestamp() {
            return timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TempRuntimeBridge)) {
                return false;
            }
            TempRuntimeBridge other = (TempRuntimeBridge) o;
            if (!Intrinsics.areEqual(bridge, other.bridge)) {
                return false;
            }
            return Intrinsics.areEqual(timestamp, other.timestamp);
        }

        @Override
        public int hashCode() {
            // Both fields must be non-null here, unlike in equals; e.g. hashes 2 and 3 give 2*31+3
            // = 65.
            return bridge.hashCode() * 31 + timestamp.hashCode();
        }

        @Override
        public String toString() {
            return "TempRuntimeBridge(bridge=" + bridge + ", timestamp=" + timestamp + ")";
        }
    }

    // Apply operations in order.
    public final void applyTo(HeapApi heapApi) {
        Intrinsics.checkNotNullParameter(heapApi, "heapApi");
        // Uses the ArrayList iterator, so adding to pendingOps from inside a HeapApi call throws
        // ConcurrentModificationException; if any HeapApi call throws, clear is never reached and
        // every op stays queued, including those already applied.
        for (Pair<OperationKind, Object> op : pendingOps) {
            if (op.getFirst() == OperationKind.ADD) {
                Object payload = op.getSecond();
                if (payload instanceof TempSource) {
                    TempSource tempSource = (TempSource) payload;
                    heapApi.addSource(tempSource.getSource(), tempSource.isDefault(), tempSource.getTimestamp());
                } else if (payload instanceof TempRuntimeBridge) {
                    TempRuntimeBridge tempBridge = (TempRuntimeBridge) payload;
                    heapApi.addRuntimeBridge(tempBridge.getBridge(), tempBridge.getTimestamp());
                }
            } else if (op.getFirst() == OperationKind.REMOVE) {
                Object payload = op.getSecond();
                // Removal of a source is keyed by a String, not by the TempSource used to add it.
                if (payload instanceof String) {
                    heapApi.removeSource((String) payload);
                } else if (payload instanceof RuntimeBridge) {
                    heapApi.removeRuntimeBridge((RuntimeBridge) payload);
                }
            }
        }
        // Emptying only after the loop means each op is applied once per applyTo call.
        pendingOps.clear();
    }
}
