/*
 * Hands every supplier the same root directory and the same FileSystemOps, creating a new supplier
 * on each getter call. If the constructor is given a regular file, it opens it as a zip archive
 * through the JDK zip file system and uses the archive's "/" as root. Any other path is used as
 * the root directory directly. with() replaces the ops used by suppliers created afterwards. close
 * releases the archive when there is one.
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

import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.DataSourceSupplier;
import net.galsazo.pckg.processing.PricingParameterSupplier;
import net.galsazo.pckg.processing.PublishingTemplateSupplier;
import net.galsazo.pckg.processing.SupplierFactory;

public class FS_SupplierFactory implements SupplierFactory {

    /**
     * Starts as FileSystemOpsBase.DEFAULT and changes only through with(), so it is not final.
     */
    private FileSystemOps fsOps = FileSystemOpsBase.DEFAULT;
    /**
     * For an archive this is the "/" of the zip file system; otherwise it is the given path
     * itself. Every supplier resolves its own folder below it.
     */
    private final Path rootDir;
    /**
     * close resets this to null, so a second close does nothing.
     */
    private FileSystem zip; // if not null the root dir comes from an archive (data package)


    /**
     * Files.isRegularFile is false for a directory and for a path that does not exist, so both
     * take the plain-directory branch and no error is raised here for a missing path.
     */
    public FS_SupplierFactory(Path path) throws IOException, URISyntaxException {
        if (Files.isRegularFile(path)) {
            Map<String, String> options = new HashMap<>();
            // The zip file system's "encoding" property sets the charset used for entry names
            // inside the archive.
            options.put("encoding", "UTF-8");
            zip = FileSystems.newFileSystem(new URI("jar:" + path.toUri()), options, /*loader*/null);
            // Paths that suppliers resolve from here, such as "SimulationPA", point inside the
            // archive rather than at the host disk.
            rootDir = zip.getPath("/");
        } else {
            rootDir = path;
            // A null zip marks directory mode, in which close has nothing to release.
            zip = null;
        }
    }

    /**
     * Returns the same factory so the call can be chained after the constructor. Only suppliers
     * created after this call receive the new ops; ones already handed out keep the ops they were
     * built with.
     */
    public FS_SupplierFactory with(FileSystemOps fsOps) {
        this.fsOps = fsOps;
        return this;
    }

    /**
     * This getter and every getter below return a new supplier on each call, built from the
     * current rootDir and fsOps; nothing is cached, so two calls give two independent suppliers.
     * This one is declared with the PricingParameterSupplier return type instead of BasicSupplier.
     */
    @Override
    public PricingParameterSupplier getPricingParameterSupplier() {
        return new FS_PricingParameterSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCalculationLogicSupplier() {
        return new FS_CalculationLogicSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getWorkflowFormulaSupplier() {
        return new FS_WorkflowFormulaSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getProductAttributeSupplier() {
        return new FS_ProductAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getProductExtensionSupplier() {
        return new FS_ProductExtensionSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCalculatedFieldSetSupplier() {
        return new FS_CalculatedFieldSetSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCalculationFlowSupplier() {
        return new FS_CalculationFlowSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateRecordAttributeSupplier() {
        return new FS_RebateRecordAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateTypeSupplier() {
        return new FS_RebateTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateTypeAttributeSupplier() {
        return new FS_RebateTypeAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCustomerAttributeSupplier() {
        return new FS_CustomerAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCustomerExtensionSupplier() {
        return new FS_CustomerExtensionSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getDashboardSupplier() {
        return new FS_DashboardSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getDataFeedSupplier() {
        return new FS_DataFeedSupplier(rootDir, fsOps);
    }

    /**
     * Declared with its own DataSourceSupplier return type, so callers get that type without a
     * cast.
     */
    @Override
    public DataSourceSupplier getDataSourceSupplier() {
        return new FS_DataSourceSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getDataMartSupplier() {
        return new FS_DataMartSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPriceOptimizerModelSupplier() {
        return new FS_PriceOptimizerModelSupplier(rootDir, fsOps);
    }


    @Override
    public BasicSupplier getDataLoadSupplier() {
        return new FS_DataLoadSupplier(rootDir, fsOps);
    }

    /**
     * Supplies the reader of the "SimulationPA" folder under rootDir; for an archive that is the
     * folder at the archive root.
     */
    @Override
    public BasicSupplier getSimulationPASupplier() {
        return new FS_SimulationPASupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getContractAttributeSupplier() {
        return new FS_ContractAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getContractTermTypeAttributeSupplier() {
        return new FS_ContractTermTypeAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getContractTermTypeSupplier() {
        return new FS_ContractTermTypeSupplier(rootDir, fsOps);
    }

    /**
     * getGroupSupplier builds an FS_UserGroupSupplier, so the getter name and the class name
     * differ.
     */
    @Override
    public BasicSupplier getGroupSupplier() {
        return new FS_UserGroupSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getBusinessRoleSupplier() {
        return new FS_BusinessRoleSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getUserSupplier() {
        return new FS_UserSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPreferenceSupplier() {
        return new FS_PreferenceSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getMessageTemplateSupplier() {
        return new FS_MessageTemplateSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPayoutRecordAttributeSupplier() {
        return new FS_PayoutRecordAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPriceRecordAttributeSupplier() {
        return new FS_PriceRecordAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getSavedChartSupplier() {
        return new FS_SavedChartSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateAgreementTemplateSupplier() {
        return new FS_RebateAgreementTemplateSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateAgreementTemplateAttributeSupplier() {
        return new FS_RebateAgreementTemplateAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getAdvancedConfigurationSupplier() {
        return new FS_AdvancedConfigurationSupplier(rootDir, fsOps);
    }

    /**
     * Declared with the PublishingTemplateSupplier return type rather than BasicSupplier.
     */
    @Override
    public PublishingTemplateSupplier getPublishingTemplateSupplier() {
        return new FS_PublishingTemplateSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getQuoteAttributeSupplier() {
        return new FS_QuoteAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getQuoteTypeAttributeSupplier() {
        return new FS_QuoteTypeAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getQuoteTypeSupplier() {
        return new FS_QuoteTypeSupplier(rootDir, fsOps);
    }


    @Override
    public BasicSupplier getRollupSupplier() {
        return new FS_RollupSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getDataChangeRequestTypeSupplier() {
        return new FS_DataChangeRequestTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPriceGridSupplier() {
        return new FS_PriceGridSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getModelTypeSupplier() {
        return new FS_ModelTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getConfigurationWizardSupplier() {
        return new FS_ConfigurationWizardSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPriceListLivePriceGridTypeSupplier() {
        return new FS_PriceListLivePriceGridTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getDealPlanTypeSupplier() {
        return new FS_DealPlanTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getModelClassSupplier() {
        return new FS_ModelClassSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getManualPriceListSupplier() {
        return new FS_ManualPriceListSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getSellerSupplier() {
        return new FS_SellerSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getSellerAttributeSupplier() {
        return new FS_SellerAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateAgreementTypeSupplier() {
        return new FS_RebateAgreementTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateAgreementTypeAttributeSupplier() {
        return new FS_RebateAgreementTypeAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getClaimTypeSupplier() {
        return new FS_ClaimTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getProductCompetitionConfigSupplier() {
        return new FS_ProductCompetitionConfigSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCustomFormTypeSupplier() {
        return new FS_CustomFormTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCustomFormSupplier() {
        return new FS_CustomFormSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCompensationConditionTypeSupplier() {
        return new FS_CompensationConditionTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCompensationConditionTypeAttributeSupplier() {
        return new FS_CompensationConditionTypeAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getSellerExtensionSupplier() {
        return new FS_SellerExtensionSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCompensationRecordAttributeSupplier() {
        return new FS_CompensationRecordAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCompensationHeaderTypeSupplier() {
        return new FS_CompensationHeaderTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCompensationHeaderTypeAttributeSupplier() {
        return new FS_CompensationHeaderTypeAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCompensationAccrualRecordsAttributeSupplier() {
        return new FS_CompensationAccrualRecordsAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateCalculationSupplier() {
        return new FS_RebateCalculationSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCompensationCalculationSupplier() {
        return new FS_CompensationCalculationSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getContractHeaderTypeSupplier() {
        return new FS_ContractHeaderTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getContractHeaderTypeAttributeSupplier() {
        return new FS_ContractHeaderTypeAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCustomFormTypeAttributeSupplier() {
        return new FS_CustomFormTypeAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getRebateAgreementAttributeSupplier() {
        return new FS_RebateAgreementAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCompensationAttributeSupplier() {
        return new FS_CompensationAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getEventOrchestrationSupplier() {
        return new FS_EventOrchestrationSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getModuleCategorySupplier() {
        return new FS_ModuleCategorySupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getActionItemTypeSupplier() {
        return new FS_ActionItemTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getActionItemAttributeSupplier() {
        return new FS_ActionItemAttributeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getCustomFormModuleCategoryAttributeSupplier() {
        return new FS_CustomFormModuleCategoryAttributeSupplier(rootDir, fsOps);
    }

    /**
     * Written on one line, but it works like the other getters: a new supplier from rootDir and
     * fsOps on each call.
     */
    @Override
    public BasicSupplier getContractCalculationSupplier() { return new FS_ContractCalculationSupplier(rootDir, fsOps); }

    @Override
    public BasicSupplier getRebateRecordGroupAttributeSupplier() { return new FS_RebateRecordGroupAttributeSupplier(rootDir, fsOps); }

    @Override
    public BasicSupplier getInternationalizationSupplier() {
        return new FS_InternationalizationSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getConditionRecordSetSupplier() {
        return new FS_ConditionRecordSetSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getEventOrchestrationSchedulerSupplier() {
        return new FS_EventOrchestrationSchedulerSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPriceListTypeSupplier() {
        return new FS_PriceListTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPriceGridTypeSupplier() {
        return new FS_PriceGridTypeSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getEventOrchestrationMassListenerSupplier() {
        return new FS_EventOrchestrationMassListenerSupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPersistedQuerySupplier() {
        return new FS_PersistedQuerySupplier(rootDir, fsOps);
    }

    @Override
    public BasicSupplier getPersistedPortletSupplier() {
        return new FS_PersistedPortletSupplier(rootDir, fsOps);
    }

    /**
     * Only an archive-backed factory holds a resource here; in directory mode zip is null and the
     * method returns at once. Suppliers created by this factory keep a root whose zip file system
     * is closed after this.
     */
    @Override
    public void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
                // zip is cleared before rethrowing, so a failed close is not attempted again by a
                // later call. The IOException is wrapped in RuntimeException because this close
                // declares no checked exception.
                zip = null;
                throw new RuntimeException(e);
            }
            zip = null;
        }
    }
}
