/*
 * Builds a serializable snapshot of the dispatcher's queues. It walks the Dispatcher singleton's
 * map of queue name to dispatched files and can skip queues by status. Each queue becomes a
 * TreqsQueue with its status, sub-status, dispatching start date, tape, size and a ranked file
 * list. The file the Stager singleton reports as staging for that queue goes first. Files from the
 * three dispatched sets follow in order. Each file is copied into a TreqsFileBis and given the
 * requests returned by a named JPA query. Both nested types are inner classes, so creating one
 * needs an enclosing examiner instance.
 */
package fr.seltatix.cc.storage.treqs2.service.resource;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fr.seltatix.cc.storage.treqs2.core.dispatcher.Dispatcher;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsDispatchedFiles;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsFile;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsStatus;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsTape;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.EMFSingleton;
import fr.seltatix.cc.storage.treqs2.core.entity.controller.TreqsRequestJpaController;
import fr.seltatix.cc.storage.treqs2.core.stager.Stager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreqsQueueExaminer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreqsQueueExaminer.class);

    /**
     * JSON view of one queue. Status, sub-status, creation date and tape are left out of the
     * output while null, but "files" is always written because the constructor sets it to an empty
     * list.
     */
    public class TreqsQueue implements Serializable {

        @JsonProperty(value = "queue_name")
        String queueName;

        @JsonProperty(value = "queue_size")
        int queueSize;

        /**
         * Written as a string such as 2020-01-31T08:15:00Z, where the X pattern letter prints the
         * zone offset, or Z for UTC.
         */
        @JsonProperty(value = "created_at")
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX")
        private Date createdAt;

        @JsonProperty(value = "queue_status")
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private TreqsStatus.DispatchedFilesStatus queueStatus = null;

        @JsonProperty(value = "queue_sub_status")
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private TreqsStatus.DispatchedFilesSubStatus queueSubStatus = null;

        @JsonProperty(value = "tape")
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private TreqsTape treqsTape;

        /**
         * Non-null after construction. Entries are kept in insertion order, which is the order the
         * staging ranks are given.
         */
        @JsonProperty(value = "files")
        List<TreqsFileBis> treqsFiles = null;

        public TreqsQueue(String queueName) {
            this.queueName = queueName;
            this.treqsFiles = new ArrayList<>();
        }

        public void setQueueSize(int queueSize) {
            this.queueSize = queueSize;
        }

        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
        }

        public void setQueueStatus(TreqsStatus.DispatchedFilesStatus queueStatus) {
            this.queueStatus = queueStatus;
        }

        public void setQueueSubStatus(TreqsStatus.DispatchedFilesSubStatus queueSubStatus) {
            this.queueSubStatus = queueSubStatus;
        }

        public void setTape(TreqsTape treqsTape) {
            this.treqsTape = treqsTape;
        }

        /**
         * A null argument is silently dropped, so the list never holds null entries.
         */
        public void addTreqsFileBis(TreqsFileBis treqsFileBis) {
            if (treqsFileBis != null) {
                this.treqsFiles.add(treqsFileBis);
            }
        }

        public String getQueueName() {
            return queueName;
        }

        public int getQueueSize() {
            return queueSize;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public TreqsStatus.DispatchedFilesStatus getQueueStatus() {
            return queueStatus;
        }

        public TreqsStatus.DispatchedFilesSubStatus getQueueSubStatus() {
            return queueSubStatus;
        }

        public TreqsTape getTreqsTape() {
            return treqsTape;
        }

        public List<TreqsFileBis> getTreqsFiles() {
            return treqsFiles;
        }
    }

    /**
     * A TreqsFile plus its position in the queue. The rank is left out of the JSON while null.
     */
    class TreqsFileBis extends TreqsFile {

        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        @JsonProperty(value = "staging_rank")
        private Integer stagingRank;

        public TreqsFileBis() {
            super();
        }

        /**
         * Copies the listed fields one by one from the source entity. The requests are not copied
         * here; the caller sets them afterwards from a query.
         */
        public void copyTreqsFile(TreqsFile treqsFile) {
            this.setFilename(treqsFile.getFilename());
            this.setFilesize(treqsFile.getFilesize());
            this.setPositionOnTape(treqsFile.getPositionOnTape());
            this.setOffsetPositionOnTape(treqsFile.getOffsetPositionOnTape());
            this.setFileStatus(treqsFile.getFileStatus());
            this.setFileSubStatus(treqsFile.getFileSubStatus());
            this.setDispatchingDate(treqsFile.getDispatchingDate());
            this.setStartStagingDate(treqsFile.getStartStagingDate());
            this.setEndStagingDate(treqsFile.getEndStagingDate());
            this.setEndedDate(treqsFile.getEndedDate());
            this.setStagingRunId(treqsFile.getStagingRunId());
            this.setErrorMessage(treqsFile.getErrorMessage());
        }

        public void setStagingRank(Integer stagingRank) {
            this.stagingRank = stagingRank;
        }

        public Integer getStagingRank() {
            return stagingRank;
        }
    }

    /**
     * A null statusesList means no filtering. An empty list matches no status, so every queue is
     * skipped and an empty list is returned. The result follows the iteration order of the
     * dispatcher's map.
     */
    public List<TreqsQueue> getTreqsQueueList(List<TreqsStatus.DispatchedFilesStatus> statusesList) {
        List<TreqsQueue> treqsQueueList = new ArrayList<>();
        Map<String, TreqsDispatchedFiles> treqsDispatchedFilesMap = Dispatcher.getInstance().getDispatchedFilesMap();
        for (Map.Entry<String, TreqsDispatchedFiles> entry: treqsDispatchedFilesMap.entrySet()) {
            String queueName = entry.getKey();
            TreqsDispatchedFiles treqsDispatchedFiles = entry.getValue();
            // A queue is kept only when its current dispatched-files status is one of the
            // requested ones.
            if ((statusesList != null) && (!statusesList.contains(treqsDispatchedFiles.getDispatchedFilesStatus()))) {
                LOGGER.debug("skiping current iteration due to querying status '{}'\u00a0non matching queue status", statusesList.toString());
                continue;
            }
            TreqsQueue treqsQueue = new TreqsQueue(queueName);
            treqsQueue.setQueueStatus(treqsDispatchedFiles.getDispatchedFilesStatus());
            treqsQueue.setQueueSubStatus(treqsDispatchedFiles.getDispatchedFilesSubStatus());
            TreqsFile treqsFile;
            // fileCountFromStager is 0 or 1. stagingRank starts at 1 and keeps counting across the
            // staging file and all three sets, so ranks are unique within one queue.
            int fileCountFromStager = 0, stagingRank = 1;
            Stager stager = Stager.getInstance();
            // The file currently being staged, if any, comes first in the queue
            treqsFile = stager.getStagingTreqsFile(queueName);
            if (treqsFile != null) {
                fileCountFromStager = 1;
                TreqsFileBis treqsFileBis = new TreqsFileBis();
                treqsFileBis.copyTreqsFile(treqsFile);
                treqsFileBis.setStagingRank(stagingRank++);
                // A new controller is built for each file. Its entity manager runs the named query
                // TreqsRequest.findByFile with the file entity bound as the "file" parameter.
                TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
                TypedQuery<TreqsRequest> query = ctrl.getEntityManager().createNamedQuery("TreqsRequest.findByFile",TreqsRequest.class);
                query.setParameter("file", treqsFile);
                List<TreqsRequest> treqsRequests = query.getResultList();
                treqsFileBis.setRequests(treqsRequests);

                treqsQueue.addTreqsFileBis(treqsFileBis);
            }
            // The size is the dispatcher's file count plus the staging file. For example, 4
            // dispatched files and one file being staged give 5, whether or not the sets below
            // yield that many entries.
            treqsQueue.setQueueSize(treqsDispatchedFiles.getTreqsFileCount() + fileCountFromStager);
            treqsQueue.setCreatedAt(treqsDispatchedFiles.getDispatchingStartDate());
            // Sets are visited in order 1, 2, 3. For example, with a staging file and two files in
            // set 1, those get ranks 2 and 3, and the first file of set 2 gets rank 4.
            List<Iterable<TreqsFile>> setList = new ArrayList<>();
            setList.add(treqsDispatchedFiles.getSet1());
            setList.add(treqsDispatchedFiles.getSet2());
            setList.add(treqsDispatchedFiles.getSet3());
            // The queue's tape is taken from the first file found in the sets, not from the
            // staging file. If all three sets are empty, the tape stays null and is omitted from
            // the JSON.
            boolean done = false;
            for (Iterable<TreqsFile> iterable: setList) {
                for (Iterator<TreqsFile> iterator = iterable.iterator(); iterator.hasNext(); ) {
                    treqsFile = iterator.next();
                    if (!done) {
                        treqsQueue.setTape(treqsFile.getTape());
                        done = true;
                    }
                    TreqsFileBis treqsFileBis = new TreqsFileBis();
                    treqsFileBis.copyTreqsFile(treqsFile);
                    treqsFileBis.setStagingRank(stagingRank++);
                    // Same lookup as for the staging file: one controller and one query per file,
                    // so a queue of n files runs n queries.
                    TreqsRequestJpaController ctrl = new TreqsRequestJpaController(EMFSingleton.getInstance().getEntityManagerFactory());
                    TypedQuery<TreqsRequest> query = ctrl.getEntityManager().createNamedQuery("TreqsRequest.findByFile", TreqsRequest.class);
                    query.setParameter("file", treqsFile);
                    List<TreqsRequest> treqsRequests = query.getResultList();
                    treqsFileBis.setRequests(treqsRequests);

                    treqsQueue.addTreqsFileBis(treqsFileBis);
                }
            }

            // A queue is added even when it has no files, with an empty "files" list and a size
            // from the counts above.
            treqsQueueList.add(treqsQueue);
        }

        return treqsQueueList;
    }

}
