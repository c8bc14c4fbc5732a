package ch.schiller.persistence.spi;

import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;

import java.util.List;

/** Keeps work items (orders for recordings). Work items handed out are copies. */
public interface IWorkItemService {

    /**
     * Stores the work item (with its visit and patient), adding or replacing the one with its job id. A work item
     * without a job id gets the next free one.
     *
     * @return the job id
     */
    Long storeWorkItem(WorkItem workItem);

    /** The work item with the job id, or null (also for a null job id). */
    WorkItem getWorkItemByJobId(Long jobId);

    /** All work items, ordered by start time (those without one last). */
    List<WorkItem> getWorkItems();

    /** The work items in the given states. */
    List<WorkItem> getWorkItems(EWorkItemState... states);

    /**
     * Sets the state of the work item with the job id, and the station that handles it.
     *
     * @return false if there is no such work item
     */
    boolean updateWorkItemState(String deviceId, Long jobId, EWorkItemState state);
}
