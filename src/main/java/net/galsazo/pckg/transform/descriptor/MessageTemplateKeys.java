/*
 * Builds, once when the class loads, a sorted immutable list and a matching set of message
 * template key names, and offers lookups over them. The static block combines fixed names, the
 * email subject and body prefixes, and the two nested enums, whose toString returns their stored
 * name, so concatenating a constant inserts that name. getAllRestKeys expands the list into
 * per-locale keys, isConfigurationKey strips a locale suffix and checks the set, and getFileName
 * picks a file extension from a key's start.
 */
package net.galsazo.pckg.transform.descriptor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class MessageTemplateKeys {

//==================== Preparation of message template configuration key lists

    public static final String PREFIX_MSG_TEMPLATE = "msgTemplate_";

    public static final String CONFIG_languagesForMsgTemplates = "languagesForMsgTemplates";


    /**
     * Default for the languages key: a JSON object whose "languages" array lists en and de.
     */
    public static final String CONFIG_languagesForMsgTemplates_DEFAULT_VALUE = "{\"languages\":[\"en\",\"de\"]}";

    private static final String PREFIX_EMAIL_SUBJECT = "emailSubject_";
    private static final String PREFIX_EMAIL_BODY = "emailBody_";

    /**
     * KEYS keeps the sorted order used when streaming keys, while KEY_SET serves membership checks
     * in isConfigurationKey; both are filled only in the static block.
     */
    private static final List<String> KEYS;
    private static final Set<String> KEY_SET;

    static {
        final List<String> keys = new ArrayList<>(100);

        keys.add("general_failure");
        keys.add("approvable_delegationFooter");
        keys.add("approvable_delegationHeader");
        keys.add("approvable_delegationSubjectSuffix");

        keys.add(PREFIX_EMAIL_BODY + "jobFailedNotification");
        keys.add(PREFIX_EMAIL_BODY + "requestInfo");
        // Enum constants concatenate through toString, so this adds
        // "emailBody_pendingWorkflowsSummary" rather than the constant name.
        keys.add(PREFIX_EMAIL_BODY + WorkflowTemplateType.PENDING_WORKFLOWS_SUMMARY);
        keys.add(PREFIX_EMAIL_BODY + "userPasswordExpirationNotification");
        keys.add(PREFIX_EMAIL_BODY + "actionItemAssigned");
        keys.add(PREFIX_EMAIL_BODY + "actionItemChangedStatus");
        keys.add(PREFIX_EMAIL_BODY + "actionItemDueDatePassed");

        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.APPROVAL_DELEGATED);
        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.APPROVAL_REQUIRED);
        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.CREATION_WORKFLOW_FINISHED);
        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.CREATION_WORKFLOW_STEP_ASSIGNED);
        keys.add(PREFIX_EMAIL_SUBJECT + "creationWorkflowWatcherNotification");
        keys.add(PREFIX_EMAIL_SUBJECT + "jobFailedNotification");
        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.PENDING_WORKFLOWS_SUMMARY);
        keys.add(PREFIX_EMAIL_SUBJECT + "requestInfo");
        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.STEP_APPROVED);
        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.STEP_DENIED);
        keys.add(PREFIX_EMAIL_SUBJECT + "watcherNotification");
        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.WORKFLOW_APPROVED);
        keys.add(PREFIX_EMAIL_SUBJECT + WorkflowTemplateType.QUOTE_CONVERTED_TO_DEAL);
        keys.add(PREFIX_EMAIL_SUBJECT + "signatureRequired");
        keys.add(PREFIX_EMAIL_SUBJECT + "userPasswordExpirationNotification");
        keys.add(PREFIX_EMAIL_SUBJECT + "actionItemAssigned");
        keys.add(PREFIX_EMAIL_SUBJECT + "actionItemChangedStatus");
        keys.add(PREFIX_EMAIL_SUBJECT + "actionItemDueDatePassed");

        keys.add(WorkflowType.QUOTE + "_" + WorkflowTemplateType.QUOTE_CONVERTED_TO_DEAL);

        keys.add("massUpdate_calculated");
        keys.add("quote_externalEmailSubject");
        keys.add("quote_externalEmailBody");

        keys.add("contract_externalEmailSubject");
        keys.add("contract_externalEmailBody");

        keys.add("rebateagreement_externalEmailSubject");
        keys.add("rebateagreement_externalEmailBody");

        // Every workflow type adds ten keys prefixed with its name and an underscore, such as
        // "contract_approvalRequired" for CONTRACT; PRICELIST adds one more and QUOTE, CONTRACT
        // and REBATEAGREEMENT three more each.
        for (WorkflowType approvableType : WorkflowType.values()) {
            final String approvable = approvableType.typeName();

            keys.add(approvable + "_" + WorkflowTemplateType.APPROVAL_REQUIRED);
            keys.add(approvable + "_" + WorkflowTemplateType.APPROVAL_REQUIRED_FORM);
            keys.add(approvable + "_approve_success");

            if (approvableType == WorkflowType.PRICELIST) {
                keys.add(approvable + "_calculated");
            }

            if (approvableType == WorkflowType.QUOTE || approvableType == WorkflowType.CONTRACT || approvableType == WorkflowType.REBATEAGREEMENT) {
                keys.add(approvable + "_" + WorkflowTemplateType.CREATION_WORKFLOW_FINISHED);
                keys.add(approvable + "_" + WorkflowTemplateType.CREATION_WORKFLOW_STEP_ASSIGNED);
                keys.add(approvable + "_creationWorkflowWatcherNotification");
            }

            keys.add(approvable + "_delegationRow");
            keys.add(approvable + "_deny_success");
            keys.add(approvable + "_" + WorkflowTemplateType.STEP_APPROVED);
            keys.add(approvable + "_" + WorkflowTemplateType.STEP_DENIED);
            keys.add(approvable + "_" + WorkflowTemplateType.WORKFLOW_APPROVED);
            keys.add(approvable + "_watcherNotification");
            keys.add(approvable + "_workflowSubjectSuffix");
        }
        keys.add("workflow_failure");

        // Natural String order is case-sensitive; sorting before both copies fixes the order in
        // which getAllRestKeys emits keys for each locale.
        keys.sort(String::compareTo);
        KEYS = ImmutableList.copyOf(keys);
        KEY_SET = ImmutableSet.copyOf(keys);
    }

    enum WorkflowTemplateType {
        APPROVAL_REQUIRED("approvalRequired"),
        APPROVAL_REQUIRED_FORM("approvalRequiredForm"),
        STEP_APPROVED("stepApproved"),
        STEP_DENIED("stepDenied"),
        WORKFLOW_APPROVED("workflowApproved"),
        APPROVAL_DELEGATED("approvalDelegated"),
        CREATION_WORKFLOW_STEP_ASSIGNED("creationWorkflowStepAssigned"),
        CREATION_WORKFLOW_FINISHED("creationWorkflowFinished"),
        QUOTE_CONVERTED_TO_DEAL("quoteConverted"),
        PENDING_WORKFLOWS_SUMMARY("pendingWorkflowsSummary");

        private final String typeName;

        WorkflowTemplateType(String typeName) {
            this.typeName = typeName;
        }

        String getTypeName() {
            return this.typeName;
        }

        @Override
        public String toString() {
            return this.typeName;
        }
    }

    /**
     * Iterated in declaration order by the static block; DATACHANGEREQUEST renders as "dcr", so
     * its keys start with "dcr_".
     */
    enum WorkflowType {

        QUOTE("quote"),
        PRICEGRIDITEM("pricegriditem"),
        REBATEAGREEMENT("rebateagreement"),
        CONTRACT("contract"),
        DATACHANGEREQUEST("dcr"),
        PRICELIST("pricelist"),
        REBATERECORD("rebaterecord"),
        MODELRECORD("modelrecord"),
        CUSTOMFORM("customform"),
        CLAIM("claim"),
        CALCULATIONGRIDITEM("calculationgriditem"),
        DEALPLAN("dealplan"),
        MODEL("model"),
        COMPENSATION("compensation"),
        COMPENSATIONRECORD("compensationrecord");

        private final String typeName;

        WorkflowType(String id) {
            this.typeName = id;
        }

        String typeName() {
            return this.typeName;
        }

        @Override
        public String toString() {
            return this.typeName;
        }
    }


//==================== End of preparation of message template configuration key lists


//==================== Static access to the prepared lists

    public static String getFileName(final String key) {
        // The languages key maps to JSON, keys starting with "emailSubject_" to plain text, and
        // all others, email bodies included, to HTML: "emailSubject_requestInfo" gives
        // "emailSubject_requestInfo.txt", "emailBody_requestInfo" gives
        // "emailBody_requestInfo.html". A null key throws NullPointerException at the prefix
        // check.
        if (CONFIG_languagesForMsgTemplates.equals(key)) {
            return key + ".json";
        } else if (key.startsWith(PREFIX_EMAIL_SUBJECT)) {
            return key + ".txt";
        } else {
            return key + ".html";
        }
    }

    /**
     * Returns all the message template keys (msgTemplate_..._locale) for the given locales
     *
     * @param locales -- a list of locales
     * @param includeLanguagesForMsgTemplates -- include the key 'languagesForMsgTemplates'
     */
    public static Stream<String> getAllRestKeys(final Iterable<String> locales, final boolean includeLanguagesForMsgTemplates) {
        // With an empty locale list the result is either this single key or an empty stream.
        Stream<String> stream = (includeLanguagesForMsgTemplates) ? Stream.of(CONFIG_languagesForMsgTemplates) : Stream.empty();
        for (String locale : locales) {
            // Each locale appends a lazily mapped pass over the sorted keys, so for locales en
            // then de every key ending "_en" comes before any ending "_de", each prefixed with
            // "msgTemplate_". The enhanced-for variable is effectively final, so each lambda keeps
            // its own locale.
            stream = Stream.concat(stream, KEYS.stream().map(x -> PREFIX_MSG_TEMPLATE + x + '_' + locale));
        }
        return stream;
    }

    /**
     * Returns true if the given key is a valid configuration key
     */
    public static boolean isConfigurationKey(String key) {
        // KEY_SET holds names without the "msgTemplate_" prefix, so the locale suffix is the only
        // part removed before the lookup.
        if (CONFIG_languagesForMsgTemplates.equals(key)) {
            return true;
        }
        // Keys of six characters or fewer are rejected, and a null key throws NullPointerException
        // here; the suffix is recognised only by the position of an underscore, not by its
        // letters.
        if (key.length() > 6) {
            // Example: "workflow_failure_en_US" has '_' six from the end and leaves
            // "workflow_failure"; "workflow_failure_en" fails this test, has '_' three from the
            // end and leaves the same name. The six-character check runs first, so it wins when
            // both positions hold an underscore.
            if (key.charAt(key.length() - 6) == '_') {
                key = key.substring(0, key.length() - 6);   // remove _en_US
            }
            else if (key.charAt(key.length() - 3) == '_') {
                key = key.substring(0, key.length() - 3);   // remove _en
            }
            else {  // wrong key
                // Neither position holds an underscore, so no locale suffix can be removed.
                return false;
            }
            return KEY_SET.contains(key);
        }
        return false;
    }
}
