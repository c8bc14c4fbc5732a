/*
 * Holds a visit's editable fields as JavaFX properties and copies them to and from a Visit entity.
 * fillModelWithVisitData loads an entity and reset clears the model; both end by resetting the
 * DirtyFlagSupport. fillVisitDataWithModel writes the values back into a Visit the caller
 * supplies. Only properties passed through dirtyFlagSupport.include take part in dirtyBinding,
 * isDirty and revertChanges: the visit id, the location and the six physician fields, but not the
 * UUID, the start time or the data source. Each physician is kept as three flat strings and
 * rebuilt into a ResponsiblePerson on write-back.
 */
package ch.schiller.recording.model;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ui.DirtyFlagSupport;

import java.time.ZonedDateTime;
import java.util.UUID;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class VisitModel implements IVisitModel {

    /**
     * Must be declared before the property fields, because their initializers call include on it
     * and Java runs field initializers from top to bottom.
     */
    private final DirtyFlagSupport dirtyFlagSupport = new DirtyFlagSupport();

    // ---- visit
    private final StringProperty                id                   = new SimpleStringProperty(null, "id", UUID.randomUUID().toString());
    private final StringProperty                visitId              = dirtyFlagSupport.include(new SimpleStringProperty(null, "visitId"));
    /**
     * Not passed to include, so the start time is outside the dirty tracking, like the UUID and
     * the data source.
     */
    private final ObjectProperty<ZonedDateTime> visitStartTime       = new SimpleObjectProperty<>(null, "visitStartTime");
    // ---- location

    private final StringProperty                location = dirtyFlagSupport.include(new SimpleStringProperty(null, "location"));
    // ---- attending physician
    private final StringProperty                attendingPhysician   = dirtyFlagSupport.include(new SimpleStringProperty(null, "attendingPhysician"));
    private final StringProperty                attendingInstitute   = dirtyFlagSupport.include(new SimpleStringProperty(null, "attendingInstitute"));
    private final StringProperty                attendingDepartment  = dirtyFlagSupport.include(new SimpleStringProperty(null, "attendingDepartment"));
    // ---- referring physician
    private final StringProperty                referringPhysician   = dirtyFlagSupport.include(new SimpleStringProperty(null, "referringPhysician"));
    private final StringProperty                referringInstitute   = dirtyFlagSupport.include(new SimpleStringProperty(null, "referringInstitute"));
    private final StringProperty                referringDepartment  = dirtyFlagSupport.include(new SimpleStringProperty(null, "referringDepartment"));

    // ---- other

    private final IntegerProperty               dataSource           = new SimpleIntegerProperty(null, "dataSource", 0);

    public VisitModel() {
        // nothing to do
    }

    @Override
    public StringProperty          visitUUIDProperty() {
        // Holds a random UUID string after construction or reset; fillModelWithVisitData replaces
        // it with the entity's id.
        return this.id;
    }

    @Override
    public StringProperty visitIdProperty() {
        return visitId;
    }

    @Override
    public StringProperty locationProperty() {
        return this.location;
    }

    @Override
    public StringProperty referringPhysicianProperty() {
        return this.referringPhysician;
    }

    @Override
    public StringProperty referringDepartmentProperty() {
        return this.referringDepartment;
    }

    @Override
    public StringProperty referringInstituteProperty() {
        return this.referringInstitute;
    }

    @Override
    public StringProperty attendingPhysicianProperty() {
        return this.attendingPhysician;
    }

    @Override
    public StringProperty attendingDepartmentProperty() {
        return this.attendingDepartment;
    }

    @Override
    public StringProperty attendingInstituteProperty() {
        return this.attendingInstitute;
    }

    @Override
    public ObjectProperty<ZonedDateTime> visitStartTimeProperty () {
        return this.visitStartTime;
    }


    @Override
    public IntegerProperty visitDatasourceProperty() {
        // An integer flag that is 0 after construction or reset, and is copied as-is to and from
        // the Visit's data source flag.
        return this.dataSource;
    }

    @Override
    public BooleanExpression dirtyBinding() {
        return this.dirtyFlagSupport.dirtyFlagProperty();
    }

    @Override
    public void reset() {
        // Gets a fresh random UUID rather than null, so a reset model still carries a distinct id.
        this.id.set(UUID.randomUUID().toString());
        this.visitId.set(null);
        this.location.set(null);
        this.referringPhysician.set(null);
        this.referringInstitute.set(null);
        this.referringDepartment.set(null);
        this.attendingPhysician.set(null);
        this.attendingInstitute.set(null);
        this.attendingDepartment.set(null);
        this.visitStartTime.set(null);
        this.dataSource.set(0);
        // Runs after every set above, so the cleared values are in place before the dirty tracking
        // is reset.
        this.dirtyFlagSupport.reset();
    }

    @Override
    public void fillModelWithVisitData(final Visit visit) {
        // Every property is overwritten, with nulls wherever the entity has them, so nothing from
        // the previous visit survives.
        this.id.set(visit.getId());
        this.visitId.set(visit.getVisitId());
        this.location.set(visit.getLocation());
        this.visitStartTime.set(visit.getStartTime());

        // A missing referring physician clears all three referring fields, so names from an
        // earlier visit do not linger. The attending block below follows the same rule.
        this.referringPhysician.set(visit.getReferringPhysician() == null ? null : visit.getReferringPhysician().getName());
        this.referringInstitute.set(visit.getReferringPhysician() == null ? null : visit.getReferringPhysician().getInstitute());
        this.referringDepartment.set(visit.getReferringPhysician() == null ? null : visit.getReferringPhysician().getDepartment());

        this.attendingPhysician.set(visit.getAttendingPhysician() == null ? null : visit.getAttendingPhysician().getName());
        this.attendingInstitute.set(visit.getAttendingPhysician() == null ? null : visit.getAttendingPhysician().getInstitute());
        this.attendingDepartment.set(visit.getAttendingPhysician() == null ? null : visit.getAttendingPhysician().getDepartment());


        this.dataSource.set(visit.getDataSourceFlag());
        this.dirtyFlagSupport.reset();
    }

    @Override
    public Visit fillVisitDataWithModel(final Visit visit) {
        visit.setId(id.get());
        visit.setVisitId(visitId.get());
        visit.setLocation(location.get());
        visit.setStartTime(visitStartTime.get());
        // Each physician is handled by its own helper, because rebuilding the nested person object
        // depends on what the Visit already holds.
        fillReferringPhysician(visit);
        fillAttendingPhysician(visit);
        visit.setDataSourceFlag(dataSource.get());
        return visit;
    }

    private void fillReferringPhysician(final Visit visitToFill) {

        // A new ResponsiblePerson is created only when Strings.isNotBlank accepts the name. For
        // example, a blank name with an institute set, on a visit without a referring physician,
        // writes nothing, so that institute and department are dropped.
        if (visitToFill.getReferringPhysician() == null && Strings.isNotBlank(referringPhysician.get())) {
                visitToFill.setReferringPhysician(new ResponsiblePerson());
                visitToFill.getReferringPhysician().setName(referringPhysician.get());
                visitToFill.getReferringPhysician().setInstitute(referringInstitute.get());
                visitToFill.getReferringPhysician().setDepartment(referringDepartment.get());
            } else if (visitToFill.getReferringPhysician() != null) {
                visitToFill.getReferringPhysician().setName(referringPhysician.get());
                visitToFill.getReferringPhysician().setInstitute(referringInstitute.get());
                visitToFill.getReferringPhysician().setDepartment(referringDepartment.get());
            }
    }

    private void fillAttendingPhysician(final Visit visitToFill) {

        // Same rule as for the referring physician: create only for a non-blank name, otherwise
        // overwrite an existing person in place.
        if (visitToFill.getAttendingPhysician() == null && Strings.isNotBlank(attendingPhysician.get())) {
            visitToFill.setAttendingPhysician(new ResponsiblePerson());
            visitToFill.getAttendingPhysician().setName(attendingPhysician.get());
            visitToFill.getAttendingPhysician().setInstitute(attendingInstitute.get());
            visitToFill.getAttendingPhysician().setDepartment(attendingDepartment.get());
        } else if (visitToFill.getAttendingPhysician() != null) {
            visitToFill.getAttendingPhysician().setName(attendingPhysician.get());
            visitToFill.getAttendingPhysician().setInstitute(attendingInstitute.get());
            visitToFill.getAttendingPhysician().setDepartment(attendingDepartment.get());
        }
    }

	/**
	 * Copies every property value onto target, including the UUID and the untracked fields, and
	 * returns target for chaining. The target's DirtyFlagSupport is not reset here.
	 */
	public VisitModel cloneMembers(final VisitModel target) {
		target.id.set(this.id.get());
		target.visitId.set(this.visitId.get());
		target.location.set(this.location.get());
        target.attendingPhysician.set(this.attendingPhysician.get());
        target.attendingInstitute.set(this.attendingInstitute.get());
        target.attendingDepartment.set(this.attendingDepartment.get());
        target.referringPhysician.set(this.referringPhysician.get());
        target.referringInstitute.set(this.referringInstitute.get());
        target.referringDepartment.set(this.referringDepartment.get());
        target.visitStartTime.set(this.visitStartTime.get());
        target.dataSource.set(this.dataSource.get());
		return target;
	}

    @Override
    public boolean isDirty(final Property<?> property) {
        // Delegates to the shared tracker. Passing a property that was never included, such as the
        // start time, is answered by the tracker.
        return this.dirtyFlagSupport.isPropertyDirty(property);
    }

    @Override
    public void revertChanges() {
        // Delegates to the shared tracker, which decides what values the included properties go
        // back to.
        this.dirtyFlagSupport.revertChanges();
    }

}
