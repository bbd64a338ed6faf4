// Stand-in for Play Games saved games (the server is not rebuilt): saved games are kept in memory
// for the process, by name. A snapshot committed after another commit of the same name since it
// was opened does not overwrite that commit: it is kept as the conflicting copy, and open reports
// the conflict until resolveConflict stores the chosen copy. Without an account, open and commit
// fail.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient
{
    public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;

    private static final Map<String, Snapshot> saved = new HashMap<>();
    private static final Map<String, Snapshot> conflicting = new HashMap<>();
    private final GoogleSignInAccount account;

    SnapshotsClient(GoogleSignInAccount account)
    {
        this.account = account;
    }

    /**
     * conflictPolicy is ignored here and a conflict is always handed to the caller, whereas Play
     * Games resolves it itself under any policy but manual.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy)
    {
        synchronized (saved) {
            if (account == null)
                return new Task<>(null, new Exception("Sign-in required"));
            if (!saved.containsKey(name)) {
                if (!createIfNotFound)
                    return new Task<>(null, new Exception("Snapshot not found: " + name));
                saved.put(name, new Snapshot(name, new byte[0], 0, 0));
            }
            Snapshot stored = saved.get(name).copy();
            Snapshot other = conflicting.get(name);
            return new Task<>(other == null ? new DataOrConflict<>(stored, null)
                    : new DataOrConflict<>(null, new SnapshotConflict(name, stored, other.copy())), null);
        }
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot)
    {
        synchronized (saved) {
            conflicting.remove(conflictId);
            // The chosen copy is now the stored one, and stays open at that version.
            snapshot.version = saved.get(conflictId).version + 1;
            saved.put(conflictId, snapshot.copy());
            return new Task<>(new DataOrConflict<>(snapshot.copy(), null), null);
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
    {
        synchronized (saved) {
            if (account == null)
                return new Task<>(null, new Exception("Sign-in required"));
            Snapshot stored = saved.get(snapshot.name);
            Snapshot committed = new Snapshot(snapshot.name, snapshot.getSnapshotContents().readFully(),
                    change.getPlayedTimeMillis(), stored.version + 1);
            (snapshot.version == stored.version ? saved : conflicting).put(snapshot.name, committed);
            return new Task<>(committed.getMetadata(), null);
        }
    }

    /**
     * Does nothing and always succeeds, unlike Play Games, which discards the snapshot's changes
     * and closes it.
     */
    public Task<Void> discardAndClose(Snapshot snapshot)
    {
        return new Task<>(null, null);
    }

    /**
     * Ignores every argument and gives a fixed intent, unlike Play Games, which builds its
     * saved-game picker from them.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots)
    {
        return new Task<>(new Intent("stub.games.SELECT_SNAPSHOT"), null);
    }

    public static class DataOrConflict<T>
    {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict)
        {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict()
        {
            return conflict != null;
        }

        public T getData()
        {
            return data;
        }

        public SnapshotConflict getConflict()
        {
            return conflict;
        }
    }

    public static class SnapshotConflict
    {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot)
        {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId()
        {
            return conflictId;
        }

        public Snapshot getSnapshot()
        {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot()
        {
            return conflictingSnapshot;
        }
    }
}
