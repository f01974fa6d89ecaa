/*
 * Checks value equality of WorkflowState, a status with an optional sub-status, where null is
 * allowed in either part. Also checks WorkflowStateTransition, a from state and a to state plus a
 * comment that equality ignores. Finally, equal transitions must hash alike, so that a HashSet
 * finds an instance that was never added to it.
 */
package fr.seltatix.cc.storage.treqs2.core.entity;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class TreqsStatusTest {
    
    @Test
    public void fileStateEquals(){
        // simple
        assertEquals(new TreqsStatus.WorkflowState(null, null), new TreqsStatus.WorkflowState(null, null));
        // Two states are equal when both parts match, including a null sub-status on both sides.
        assertEquals(new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.CREATED, null), new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.CREATED, null));
        assertEquals(new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.ALREADYONDISK), new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.ALREADYONDISK));
        // status differs
        assertNotEquals(new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.DISPATCHED,null), new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.CREATED,null));
        // substatus set on one side only
        assertNotEquals(new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED,null), new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.ALREADYONDISK));
        // The same pair as the line above in reverse order, so inequality holds whichever side
        // carries the null sub-status.
        assertNotEquals(new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.ALREADYONDISK), new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, null));
        // substatus differs
        assertNotEquals(new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.ALREADYONDISK), new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.CANCELLED));
        // status differs, same substatus
        assertNotEquals(new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.ALREADYONDISK), new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.DISPATCHED, TreqsStatus.FileSubStatus.ALREADYONDISK));
    }

    @Test
    public void transitionEquals(){
        // comment is not used in equals
        assertEquals(
                new TreqsStatus.WorkflowStateTransition(
                        new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.CREATED, null),
                        new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.CANCELLED),
                        "one"),
                new TreqsStatus.WorkflowStateTransition(
                        new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.CREATED, null),
                        new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.CANCELLED),
                        "two"));
    }    
    
    @Test
    public void allowedTransitions(){
        // contains() on a HashSet checks hashCode first and then equals, so this passes only if
        // equal transitions also produce equal hash codes.
        Set<TreqsStatus.WorkflowStateTransition> set = new HashSet<>();
        TreqsStatus.WorkflowStateTransition fst1 = new TreqsStatus.WorkflowStateTransition(
                new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.CREATED, null),
                new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.CANCELLED),
                null);
        set.add(fst1);
        TreqsStatus.WorkflowStateTransition fst2 = new TreqsStatus.WorkflowStateTransition(
                new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.CREATED, null),
                new TreqsStatus.WorkflowState(TreqsStatus.FileStatus.ENDED, TreqsStatus.FileSubStatus.CANCELLED),
                null);
        // fst2 is a separate object that was never added; it is found only because it equals fst1.
        assertTrue(set.contains(fst2));
    }
}
