/*
 * Opens an output root, either the inside of a zip archive or a plain directory, and hands out one
 * file-system-backed consumer per kind of item, each built on that root and the shared
 * FileSystemOps. The constructor picks the mode from the path's suffix. Each getter then creates a
 * new consumer object on every call, with no caching, so callers should keep and reuse the
 * instance they need. All consumers share the same rootDir and fsOps. close ends the zip file
 * system, after which the paths held by consumers of a zip-backed factory can no longer be used.
 */
package net.galsazo.pckg.filesystem;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.DataSourceConsumer;
import net.galsazo.pckg.processing.PricingParameterConsumer;
import net.galsazo.pckg.processing.PublishingTemplateConsumer;

public class FS_ConsumerFactory implements ConsumerFactory {
    /**
     * Operations object passed to every consumer; it is never null after construction because a
     * null argument is replaced by FileSystemOpsBase.DEFAULT.
     */
    private final FileSystemOps fsOps;
    /**
     * Root that every consumer receives: the "/" path inside the zip file system in zip mode,
     * otherwise the given directory path itself.
     */
    private final Path rootDir;
    /**
     * Open zip file system, or null in directory mode and after close; it is not final because
     * close clears it.
     */
    private FileSystem zip;
    
    /**
     * Chooses the mode purely from the text of the path: a path string ending in ".zip" opens an
     * archive, and anything else is treated as a directory. The check is case-sensitive, so
     * "out/export.zip" opens an archive while "out/export.ZIP" becomes a directory of that name.
     * Both IOException and URISyntaxException propagate to the caller.
     */
    public FS_ConsumerFactory(Path path, FileSystemOps fsOps) throws IOException, URISyntaxException {
        this.fsOps = fsOps != null ? fsOps : FileSystemOpsBase.DEFAULT;
        if (path.toString().endsWith(".zip")) {
            // create=true lets the zip provider create the archive when it does not exist yet;
            // encoding sets the charset used for entry names.
            Map<String,String> options = new HashMap<>();
            options.put("encoding","UTF-8");
            options.put("create","true");
            this.zip = FileSystems.newFileSystem(new URI("jar:" + path.toUri()), options, null);
            // Paths that consumers resolve from here are entries of the archive, starting at its
            // top level.
            this.rootDir = zip.getPath("/");
        } else {
            // Also creates any missing parent directories and does nothing if the directory
            // already exists; if the path exists as a regular file, this throws because it is not
            // a directory.
            Files.createDirectories(path);
            this.rootDir = path;
            // Null here marks directory mode, which close relies on.
            this.zip = null;
        }
    }
    
    /**
     * Like every getter below, this builds a new consumer on each call with the shared rootDir and
     * fsOps. This getter, getDataSourceConsumer and getPublishingTemplateConsumer return their own
     * consumer interfaces instead of BasicConsumer.
     */
    @Override
    public PricingParameterConsumer getPricingParameterConsumer() {
        return new FS_PricingParameterConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCalculationLogicConsumer() {
        return new FS_CalculationLogicConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getWorkflowFormulaConsumer() {
        return new FS_WorkflowFormulaConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getProductAttributeConsumer() {
        return new FS_ProductAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getProductExtensionConsumer() {
        return new FS_ProductExtensionConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCalculatedFieldSetConsumer() {
        return new FS_CalculatedFieldSetConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCalculationFlowConsumer() {
        return new FS_CalculationFlowConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateRecordAttributeConsumer() {
        return new FS_RebateRecordAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateTypeConsumer() {
        return new FS_RebateTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateTypeAttributeConsumer() {
        return new FS_RebateTypeAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCustomerAttributeConsumer() {
        return new FS_CustomerAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCustomerExtensionConsumer() {
        return new FS_CustomerExtensionConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getDashboardConsumer() {
        return new FS_DashboardConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getDataFeedConsumer() {
        return new FS_DataFeedConsumer(rootDir, fsOps);
    }

    @Override
    public DataSourceConsumer getDataSourceConsumer() {
        return new FS_DataSourceConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getDataMartConsumer() {
        return new FS_DataMartConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPriceOptimizerModelConsumer() {
        return new FS_PriceOptimizerModelConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getDataLoadConsumer() {
        return new FS_DataLoadConsumer(rootDir,fsOps);
    }

    @Override
    public BasicConsumer getSimulationPAConsumer() {
        return new FS_SimulationPAConsumer(rootDir,fsOps);
    }

    /**
     * FS_ContractAttributeConsumer only fixes the name "ContractAttribute" for
     * FS_AttributeConsumer; FS_ContractAttributeSupplier uses the same name.
     */
    @Override
    public BasicConsumer getContractAttributeConsumer() {
        return new FS_ContractAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getContractTermTypeAttributeConsumer() {
        return new FS_ContractTermTypeAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getContractTermTypeConsumer() {
        return new FS_ContractTermTypeConsumer(rootDir, fsOps);
    }

    /**
     * The interface calls this kind a group, while the class created is FS_UserGroupConsumer.
     */
    @Override
    public BasicConsumer getGroupConsumer() {
        return new FS_UserGroupConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getBusinessRoleConsumer() {
        return new FS_BusinessRoleConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getUserConsumer() {
        return new FS_UserConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPreferenceConsumer() {
        return new FS_PreferenceConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getMessageTemplateConsumer() {
        return new FS_MessageTemplateConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPriceRecordAttributeConsumer() {
        return new FS_PriceRecordAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getSavedChartConsumer() {
        return new FS_SavedChartConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateAgreementTemplateConsumer() {
        return new FS_RebateAgreementTemplateConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateAgreementTemplateAttributeConsumer() {
        return new FS_RebateAgreementTemplateAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getAdvancedConfigurationConsumer() {
        return new FS_AdvancedConfigurationConsumer(rootDir, fsOps);
    }

    @Override
    public PublishingTemplateConsumer getPublishingTemplateConsumer() {
        return new FS_PublishingTemplateConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPayoutRecordAttributeConsumer() {
        return new FS_PayoutRecordAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getQuoteAttributeConsumer() {
        return new FS_QuoteAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getQuoteTypeAttributeConsumer() {
        return new FS_QuoteTypeAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getQuoteTypeConsumer() {
        return new FS_QuoteTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRollupConsumer() {
        return new FS_RollupConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getDataChangeRequestTypeConsumer() {
        return new FS_DataChangeRequestTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPriceGridConsumer() {
        return new FS_PriceGridConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getModelTypeConsumer() {
        return new FS_ModelTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getConfigurationWizardConsumer() {
        return new FS_ConfigurationWizardConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPriceListLivePriceGridTypeConsumer() {
        return new FS_PriceListLivePriceGridTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getDealPlanTypeConsumer() {
        return new FS_DealPlanTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getModelClassConsumer() {
        return new FS_ModelClassConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getManualPriceListConsumer() {
        return new FS_ManualPriceListConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getSellerConsumer() {
        return new FS_SellerConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getSellerAttributeConsumer() {
        return new FS_SellerAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateAgreementTypeConsumer() {
        return new FS_RebateAgreementTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateAgreementTypeAttributeConsumer() {
        return new FS_RebateAgreementTypeAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getClaimTypeConsumer() {
        return new FS_ClaimTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getProductCompetitionConfigConsumer() {
        return new FS_ProductCompetitionConfigConsumer(rootDir, fsOps);
    }

    /**
     * Custom form file names get the parent's type and uniqueName appended to the business key
     * when the form has a parent object.
     */
    @Override
    public BasicConsumer getCustomFormTypeConsumer() {
        return new FS_CustomFormTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCustomFormConsumer() {
        return new FS_CustomFormConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCompensationConditionTypeConsumer() {
        return new FS_CompensationConditionTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCompensationConditionTypeAttributeConsumer() {
        return new FS_CompensationConditionTypeAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getSellerExtensionConsumer() {
        return new FS_SellerExtensionConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCompensationRecordAttributeConsumer() {
        return new FS_CompensationRecordAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCompensationHeaderTypeConsumer() {
        return new FS_CompensationHeaderTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCompensationHeaderTypeAttributeConsumer() {
        return new FS_CompensationHeaderTypeAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCompensationAccrualRecordsAttributeConsumer() {
        return new FS_CompensationAccrualRecordsAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateCalculationConsumer() {
        return new FS_RebateCalculationConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCompensationCalculationConsumer() {
        return new FS_CompensationCalculationConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getContractHeaderTypeConsumer() {
        return new FS_ContractHeaderTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getContractHeaderTypeAttributeConsumer() {
        return new FS_ContractHeaderTypeAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCustomFormTypeAttributeConsumer() {
        return new FS_CustomFormTypeAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateAgreementAttributeConsumer() {
        return new FS_RebateAgreementAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getCompensationAttributeConsumer() {
        return new FS_CompensationAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getEventOrchestrationConsumer() {
        return new FS_EventOrchestrationConsumer(rootDir,fsOps);
    }

    @Override
    public BasicConsumer getModuleCategoryConsumer() {
        return new FS_ModuleCategoryConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getActionItemTypeConsumer() {
        return new FS_ActionItemTypeConsumer(rootDir,fsOps);
    }

    @Override
    public BasicConsumer getActionItemAttributeConsumer() {
        return new FS_ActionItemAttributeConsumer(rootDir,fsOps);
    }

    /**
     * Unlike the contract attribute getters, this one builds on FS_ElementAttributeBaseConsumer,
     * with directory "CustomFormModuleCategoryAttribute" and element identifier "moduleCategory".
     */
    @Override
    public BasicConsumer getCustomFormModuleCategoryAttributeConsumer() {
        return new FS_CustomFormModuleCategoryAttributeConsumer(rootDir, fsOps);
    }

    /**
     * The consumer returned here names a per-item directory from the business key and always uses
     * the file name "calculation.json", under "ContractCalculation".
     */
    @Override
    public BasicConsumer getContractCalculationConsumer() {
        return new FS_ContractCalculationConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getRebateRecordGroupAttributeConsumer() {
        return new FS_RebateRecordGroupAttributeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getInternationalizationConsumer() {
        return new FS_InternationalizationConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getConditionRecordSetConsumer() {
        return new FS_ConditionRecordSetConsumer(rootDir, fsOps);
    }
  
    @Override
    public BasicConsumer getEventOrchestrationSchedulerConsumer() {
        return new FS_EventOrchestrationSchedulerConsumer(rootDir, fsOps);
    }
    
    @Override
    public BasicConsumer getPriceListTypeConsumer() {
        return new FS_PriceListTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPriceGridTypeConsumer() {
        return new FS_PriceGridTypeConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getEventOrchestrationMassListenerConsumer() {
        return new FS_EventOrchestrationMassListenerConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPersistedQueryConsumer() {
        return new FS_PersistedQueryConsumer(rootDir, fsOps);
    }

    @Override
    public BasicConsumer getPersistedPortletConsumer() {
        return new FS_PersistedPortletConsumer(rootDir, fsOps);
    }

    /**
     * Only zip mode holds a resource, so in directory mode this does nothing. Closing the zip file
     * system makes the zip provider write its changes to the archive, so the archive is complete
     * only after close, and any consumer path from this factory stops working afterwards.
     */
    @Override
    public void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
                zip = null; // release the reference
                // Because the field is cleared before rethrowing, a second close call does not
                // retry the failed close. The IOException reaches the caller wrapped in a
                // RuntimeException, since close declares no checked exception.
                throw new RuntimeException(e);
            }
            // Cleared after a successful close so that repeated close calls do nothing.
            zip = null;
        }
    }

}
