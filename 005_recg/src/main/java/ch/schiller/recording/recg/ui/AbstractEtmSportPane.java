/*
 * Shows the sport criteria as a grid of checkboxes and colours each one and the result banner by
 * category. Each checkbox click turns into a new manual interpretation that is added to the
 * resting ECG model. A click copies the latest interpretation, counts the checked abnormal and
 * borderline criteria, and sets the category from that count. It then swaps the category acronym
 * in the main document and rebuilds the alternate document from the checked criteria plus a
 * category acronym. The opposite path goes through the active-interpretation listener, which ticks
 * each checkbox whose acronym id appears in the alternate document's refs and sets the banner.
 * onResume sets up the bindings and the listener, and onPause removes both.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.dataprocessor.etm.sport.IEtmSportCriterion;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EInterpretationMode;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.recg.analyze.RecgAcronymProvider;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.ui.UIUtils;
import ch.schiller.ui.interpretationeditor.InterpretationDocument;
import ch.schiller.ui.interpretationeditor.textblock.AcronymTextBlock;
import ch.schiller.ui.tooltip.SemaTooltip;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public abstract class AbstractEtmSportPane extends GridPane implements ILifecycleComponent
{
	/**
	 * Category acronym ids in the domain of recgAcronymProvider that mark the overall result in
	 * the main document. CATEGORIES holds all three so replaceOtherAcronymsInDocument can
	 * recognise any of them.
	 */
	private static final int NORMAL_ECG_IN_ATHLETES_ID = 61457;
	private static final int BORDERLINE_ECG_IN_ATHLETES_ID = 61459;
	private static final int ABNORMAL_ECG_IN_ATHLETES_ID = 61461;

	private static final Set<Integer> CATEGORIES = new HashSet<>(Arrays.asList(new Integer[] { NORMAL_ECG_IN_ATHLETES_ID,
			BORDERLINE_ECG_IN_ATHLETES_ID, ABNORMAL_ECG_IN_ATHLETES_ID }));
	/**
	 * Category acronym ids from sportAcronymProvider, appended to the alternate document after the
	 * checked criteria.
	 */
	private static final int ALTERNATE_NORMAL_ECG_IN_ATHLETES_ID = 57472;
	private static final int ALTERNATE_BORDERLINE_ECG_IN_ATHLETES_ID = 57474;
	private static final int ALTERNATE_ABNORMAL_ECG_IN_ATHLETES_ID = 57473;
	/**
	 * Style classes added to and removed from the criterion panes and the result title pane, which
	 * set their colouring.
	 */
	private static final String NORMAL_STYLE = "normal";
	private static final String BORDERLINE_STYLE = "borderline";
	private static final String ABNORMAL_STYLE = "abnormal";

	private final RecgAcronymProvider recgAcronymProvider = new RecgAcronymProvider();
	/**
	 * Maps each criterion to its checkbox's selected property. createCriterionEntry fills it;
	 * updateInterpretation reads it and updateETMSportCriteriaState writes it.
	 */
	private final Map<IEtmSportCriterion, BooleanProperty> etmSportCriteriaState = new HashMap<>();

	/**
	 * Kept in a field so onPause removes the same listener instance that onResume added.
	 */
	private final ChangeListener<Interpretation> interpretationListener = (obs, oldValue, newValue) -> updateETMSportCriteriaState(
			newValue);

	private final StringProperty title = new SimpleStringProperty();
	private final StringProperty text = new SimpleStringProperty();
	/**
	 * True while the model's category is Abnormal once onResume binds it; a checked borderline
	 * criterion is then styled as abnormal instead of borderline.
	 */
	private final BooleanProperty borderlineIsAbnormal = new SimpleBooleanProperty();
	/**
	 * Checkboxes are disabled while this is false, which is also its value before the first
	 * onResume.
	 */
	private final BooleanProperty interpretationEditable = new SimpleBooleanProperty();

	private final IRestingEcgModel restingEcgModel;
	private final IAcronymProvider sportAcronymProvider;
	private final BorderPane resultTitlePane;

	/**
	 * Rows 0 to 2 hold the heading, the coloured result title and the read-only result text; the
	 * criteria start at row 3 and fill two columns.
	 */
	public AbstractEtmSportPane(final IRestingEcgModel theRestingEcgModel, final List<IEtmSportCriterion> criteria,
			final IAcronymProvider theSportAcronymProvider)
	{
		super();
		this.getStyleClass().add("etm-sport-view");
		restingEcgModel = theRestingEcgModel;
		sportAcronymProvider = theSportAcronymProvider;

		final Label titleLabel = new Label(
				I18N.translate(AbstractEtmSportPane.class, "AbstractEtmSportPane.Title"));
		titleLabel.getStyleClass().add("title-label");

		final Label resultTitleLabel = new Label();
		resultTitleLabel.setId("ResultTitleLabel");
		resultTitleLabel.getStyleClass().add("result-title-label");
		resultTitleLabel.textProperty().bind(title);
		resultTitlePane = new BorderPane(resultTitleLabel);
		resultTitlePane.getStyleClass().add("color-pane");

		final TextArea resultTextArea = new TextArea();
		resultTextArea.setPrefRowCount(3);
		resultTextArea.setId("ResultTextArea");
		resultTextArea.getStyleClass().add("result-text-area");
		resultTextArea.textProperty().bind(text);
		resultTextArea.setEditable(false);
		resultTextArea.setFocusTraversable(false);

		this.getColumnConstraints()
				.addAll(new ColumnConstraints[] { UIUtils.newColConstraint(50), UIUtils.newColConstraint(50) });

		this.addRow(0, titleLabel);
		this.addRow(1, resultTitlePane);
		this.addRow(2, resultTextArea);
		// A span of Integer.MAX_VALUE makes each of these three rows stretch across both columns.
		GridPane.setColumnSpan(titleLabel, Integer.MAX_VALUE);
		GridPane.setColumnSpan(resultTitlePane, Integer.MAX_VALUE);
		GridPane.setColumnSpan(resultTextArea, Integer.MAX_VALUE);

		// The left column takes the extra entry when the count is odd. For 5 criteria this value
		// is 3, so criteria 0 to 2 go on the left in rows 3 to 5 and criteria 3 and 4 go on the
		// right in rows 3 and 4.
		final int entriesPerColumn = (criteria.size() + 1) / 2;
		for(int row = 0; row < entriesPerColumn; ++row)
		{
			final Node leftNode = createCriterionEntry(criteria.get(row));
			this.add(leftNode, 0, row + 3);
			if(row + entriesPerColumn < criteria.size())
			{
				final Node rightNode = createCriterionEntry(criteria.get(row + entriesPerColumn));
				this.add(rightNode, 1, row + 3);

			}

		}
	}

	/**
	 * The title and description are looked up by id in the sport provider's text map for the
	 * default locale and are XML-unescaped. The returned pane shows the checkbox, and its style
	 * follows the checkbox state.
	 */
	private Node createCriterionEntry(final IEtmSportCriterion criterion)
	{
		final String criterionTitle = Strings.unescapeXml(
				sportAcronymProvider.getTextBlockMap(Locale.getDefault()).get(criterion.getAcronymId()));
		final String criterionDescription = Strings.unescapeXml(
				sportAcronymProvider.getTextBlockMap(Locale.getDefault()).get(criterion.getDescriptionId()));

		final BorderPane pane = new BorderPane();
		pane.getStyleClass().add("color-pane");

		GridPane.setHgrow(pane, Priority.ALWAYS);

		final boolean borderlineCriterion = criterion.getCategory() == EInterpretationCategory.Borderline;

		final CheckBox criterionCheckbox = new CheckBox(criterionTitle);
		criterionCheckbox.setId(String.format("ETMSportCriteria_%s", criterion.getId()));
		criterionCheckbox.disableProperty().bind(interpretationEditable.not());
		criterionCheckbox.getStyleClass().add("criterion-box");
		// Runs both on user clicks and when updateETMSportCriteriaState sets the value, so the
		// colour always follows the selection.
		criterionCheckbox.selectedProperty().addListener((obs, oldValue, newValue) -> {
			if(newValue.booleanValue())
			{
				// Gets the borderline style only for a borderline criterion while
				// borderlineIsAbnormal is false; every other checked criterion gets the abnormal
				// style.
				pane.getStyleClass()
						.add(borderlineCriterion && !borderlineIsAbnormal.get() ? BORDERLINE_STYLE : ABNORMAL_STYLE);
			}
			else
			{
				pane.getStyleClass().removeAll(ABNORMAL_STYLE, BORDERLINE_STYLE);
			}
		});
		// onAction fires on user interaction and not on a programmatic change of selected, so
		// syncing from the model does not create a new interpretation.
		criterionCheckbox.setOnAction(event -> updateInterpretation());

		if(borderlineCriterion)
		{
			// Restyles a checked borderline criterion when the model's category moves to or from
			// Abnormal. Unchecked criteria carry no style and are left alone.
			borderlineIsAbnormal.addListener((obs, oldValue, newValue) -> {
				if(!criterionCheckbox.isSelected())
				{
					return;
				}

				if(newValue.booleanValue())
				{
					pane.getStyleClass().removeAll(ABNORMAL_STYLE, BORDERLINE_STYLE);
					pane.getStyleClass().add(ABNORMAL_STYLE);
				}
				else
				{
					pane.getStyleClass().removeAll(ABNORMAL_STYLE, BORDERLINE_STYLE);
					pane.getStyleClass().add(BORDERLINE_STYLE);
				}
			});
		}

		pane.setCenter(criterionCheckbox);

		final Label titleLabel = new Label(criterionTitle + " (" + EnumTranslator.translate(criterion.getCategory())
				+ ")");
		titleLabel.getStyleClass().add("criterion-title");
		final Label descriptionLabel = new Label(criterionDescription);
		descriptionLabel.getStyleClass().add("criterion-description");

		VBox tooltipContent = new VBox(titleLabel, descriptionLabel);
		tooltipContent.getStyleClass().add("etm-sport-tooltip");

		// On platforms with touch input the tooltip hangs on a question-mark icon at the pane's
		// right; otherwise it is installed on the checkbox itself.
		if(Platform.isSupported(ConditionalFeature.INPUT_TOUCH))
		{
			final Label help = new Label(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.QUESTION_CIRCLE));
			help.getStyleClass().add("etm-sport-tooltip-icon");
			final SemaTooltip tooltip = new SemaTooltip(help);
			tooltip.setGraphic(new Pane(tooltipContent));
			pane.setRight(help);
		}
		else
		{
			final Tooltip tooltip = new Tooltip();
			tooltip.setGraphic(new Pane(tooltipContent));
			Tooltip.install(criterionCheckbox, tooltip);
		}

		// A criterion equal to one already in the map replaces that entry, so only the later
		// checkbox is read and written.
		etmSportCriteriaState.put(criterion, criterionCheckbox.selectedProperty());

		return pane;
	}

	/**
	 * Builds and adds a new manual interpretation from the current checkbox states. Author and
	 * time are stamped with the current user and the current UTC time.
	 */
	private void updateInterpretation()
	{
		final Interpretation latestInterpretation = restingEcgModel.latestInterpretationProperty().get();
		final Interpretation newInterpretation;
		// With no earlier interpretation, the method starts from a blank one with an empty text
		// block document so the editing below has a document to work on.
		if(latestInterpretation == null)
		{
			newInterpretation = new Interpretation();
			newInterpretation.setDocument(new TextBlockDocument());
		}
		else
		{
			newInterpretation = latestInterpretation.createCopy();
		}

		newInterpretation.setMode(EInterpretationMode.Man);
		newInterpretation.setDescribedBy(createPersonFromCurrentUser());
		newInterpretation.setDescribedDateTime(ZonedDateTime.now(ZoneOffset.UTC));

		// Validation is cleared unless the latest interpretation was validated (value 1). In that
		// case it stays validated but is re-stamped with the current user and time.
		newInterpretation.setValidated((byte)0);
		newInterpretation.setValidatedBy(null);
		if(latestInterpretation != null && latestInterpretation.getValidated() == 1)
		{
			newInterpretation.setValidated((byte)1);
			newInterpretation.setValidatedBy(createPersonFromCurrentUser());
			newInterpretation.setValidatedDateTime(ZonedDateTime.now(ZoneOffset.UTC));
		}

		final InterpretationDocument document = new InterpretationDocument();
		document.setTextBlockDocument(newInterpretation.getDocument());

		// Counts the checked criteria of each category by reading each selected property through
		// the map.
		final long abnormalCount = etmSportCriteriaState.keySet().stream()
				.filter(key -> key.getCategory() == EInterpretationCategory.Abnormal).map(etmSportCriteriaState::get)
				.filter(value -> value.get()).count();
		final long borderlineCount = etmSportCriteriaState.keySet().stream()
				.filter(key -> key.getCategory() == EInterpretationCategory.Borderline).map(etmSportCriteriaState::get)
				.filter(value -> value.get()).count();

		// Any checked abnormal criterion, or two or more checked borderline ones, gives Abnormal.
		// Exactly one borderline gives Borderline, and otherwise the result is Normal. For
		// example, 0 abnormal and 2 borderline give Abnormal.
		if(abnormalCount > 0 || borderlineCount > 1)
		{
			newInterpretation.setCategory(EInterpretationCategory.Abnormal);
			// The replace step first swaps any other category acronym for this one in place. The
			// append step then adds it at the end only if it is still absent, so the document ends
			// up with this category acronym and none of the other two.
			replaceOtherAcronymsInDocument(document, recgAcronymProvider, ABNORMAL_ECG_IN_ATHLETES_ID);
			appendAcronymToDocument(document, recgAcronymProvider, ABNORMAL_ECG_IN_ATHLETES_ID);
		}
		else if(borderlineCount == 1)
		{
			newInterpretation.setCategory(EInterpretationCategory.Borderline);
			replaceOtherAcronymsInDocument(document, recgAcronymProvider, BORDERLINE_ECG_IN_ATHLETES_ID);
			appendAcronymToDocument(document, recgAcronymProvider, BORDERLINE_ECG_IN_ATHLETES_ID);
		}
		else
		{
			newInterpretation.setCategory(EInterpretationCategory.Normal);
			replaceOtherAcronymsInDocument(document, recgAcronymProvider, NORMAL_ECG_IN_ATHLETES_ID);
			appendAcronymToDocument(document, recgAcronymProvider, NORMAL_ECG_IN_ATHLETES_ID);
		}

		// Writes the edited HTML back and rebuilds the ref set from scratch, so refs of removed
		// acronym blocks do not remain.
		newInterpretation.getDocument().setText(document.htmlTextProperty().get());
		newInterpretation.getDocument().setTextBlockRefs(new HashSet<>());
		document.getTextBlockRefs().forEach(ref -> newInterpretation.getDocument().addTextBlockRef(ref));

		// The alternate document is rebuilt empty on every click, so it lists only the criteria
		// checked now. updateETMSportCriteriaState reads these refs back.
		newInterpretation.setAlternateDocument(new TextBlockDocument());

		final InterpretationDocument alternateDocument = new InterpretationDocument();
		// Iterates a HashMap, so the criteria acronyms appear in map order rather than grid order.
		etmSportCriteriaState.entrySet().stream().filter(entry -> entry.getValue().get())
				.forEach(entry -> appendAcronymToDocument(alternateDocument, sportAcronymProvider,
						entry.getKey().getAcronymId()));
		if(abnormalCount > 0 || borderlineCount > 1)
		{
			appendAcronymToDocument(alternateDocument, sportAcronymProvider, ALTERNATE_ABNORMAL_ECG_IN_ATHLETES_ID);
		}
		else if(borderlineCount == 1)
		{
			appendAcronymToDocument(alternateDocument, sportAcronymProvider, ALTERNATE_BORDERLINE_ECG_IN_ATHLETES_ID);
		}
		else
		{
			appendAcronymToDocument(alternateDocument, sportAcronymProvider, ALTERNATE_NORMAL_ECG_IN_ATHLETES_ID);
		}

		newInterpretation.getAlternateDocument().setText(alternateDocument.htmlTextProperty().get());
		newInterpretation.getAlternateDocument().setTextBlockRefs(new HashSet<>());
		alternateDocument.getTextBlockRefs()
				.forEach(ref -> newInterpretation.getAlternateDocument().addTextBlockRef(ref));

		restingEcgModel.addInterpretation(newInterpretation);
	}

	/**
	 * Appends the acronym block for the given id and provider domain at the end of the document.
	 * It does nothing if a block with the same domain and id is already present.
	 */
	private void appendAcronymToDocument(final InterpretationDocument document,
			final IAcronymProvider acronymProvider, final int acronymId)
	{
		final boolean abnormalRefExists = document.getTextBlocks().stream().filter(item -> {
			if(item.getTextBlock() instanceof AcronymTextBlock)
			{
				final AcronymTextBlock block = (AcronymTextBlock)item.getTextBlock();
				return block.getDomainId().equals(acronymProvider.getDomainId()) && block.getId() == acronymId;
			}
			return false;
		}).findAny().isPresent();

		if(abnormalRefExists)
		{
			return;
		}

		final AcronymTextBlock block = new AcronymTextBlock(acronymProvider.getDomainId(), acronymId,
				acronymProvider.getTextBlockMap(Locale.getDefault()).get(acronymId));
		// A non-empty document that does not end in a newline first gets a line separator, so the
		// acronym starts on its own line.
		if(document.getLength() > 0 && !document.plainTextProperty().get().endsWith("\n"))
		{
			document.replace(document.getLength(), document.getLength(), System.lineSeparator(), null);
		}
		document.addTextBlock(document.getLength(), block);
	}

	/**
	 * Replaces each category acronym of the provider's domain other than the target with a new
	 * target block at the same start position. A block that already has the target id is kept.
	 */
	private void replaceOtherAcronymsInDocument(final InterpretationDocument document,
			final IAcronymProvider acronymProvider, final int acronymToInsertId)
	{
		// Iterates over a copy because the loop body removes and adds blocks in the live list.
		new ArrayList<>(document.getTextBlocks()).stream()
				.filter(item -> item.getTextBlock() instanceof AcronymTextBlock).forEach(item -> {
					final AcronymTextBlock block = (AcronymTextBlock)item.getTextBlock();
					if(block.getDomainId().equals(acronymProvider.getDomainId())
							&& CATEGORIES.contains(block.getId())
							&& block.getId() != acronymToInsertId)
					{
						document.removeTextBlock(item);
						final AcronymTextBlock blockToInsert = new AcronymTextBlock(acronymProvider.getDomainId(),
								acronymToInsertId, acronymProvider.getTextBlockMap(Locale.getDefault())
										.get(acronymToInsertId));
						document.addTextBlock(item.getStartPosition(), blockToInsert);
					}
				});
	}

	/**
	 * Called for each stamp, so describedBy and validatedBy get separate person objects built from
	 * the current security subject.
	 */
	private ResponsiblePerson createPersonFromCurrentUser()
	{
		final ResponsiblePerson person = new ResponsiblePerson();
		person.setName(ServiceLookup.lookup(ISecuritySubject.class).getPrincipal());
		person.setDepartment(ServiceLookup.lookup(ISecuritySubject.class).getDepartment());
		person.setInstitute(ServiceLookup.lookup(ISecuritySubject.class).getInstitute());
		return person;
	}

	/**
	 * Pushes the given interpretation into the view. It ticks the criteria, then sets the banner
	 * title, text and colour.
	 */
	private void updateETMSportCriteriaState(final Interpretation interpretation)
	{
		// A null interpretation or a missing alternate document gives an empty set, which unticks
		// every criterion.
		final Set<TextBlockRef> textBlockRefs = interpretation == null || interpretation.getAlternateDocument() == null
				? Collections.emptySet()
				: interpretation.getAlternateDocument().getTextBlockRefs();

		etmSportCriteriaState.forEach((criterion, value) -> {
			// Ref acronym ids are strings, so the criterion's numeric id is compared as its
			// decimal text.
			final String acronymId = String.valueOf(criterion.getAcronymId());
			value.set(textBlockRefs.stream().anyMatch(ref -> Objects.equals(ref.getAcronymId(), acronymId)));
		});

		// Clears all three styles before adding one, so the banner never carries two colours.
		resultTitlePane.getStyleClass().removeAll(NORMAL_STYLE, BORDERLINE_STYLE, ABNORMAL_STYLE);
		// With no interpretation the banner is left blank and uncoloured.
		if(interpretation == null)
		{
			title.set(null);
			text.set(null);
			return;
		}

		// Undefined is shown as Normal, and any category other than Normal, Undefined or
		// Borderline is shown as Abnormal.
		switch(interpretation.getCategory())
		{
			case Normal:
			case Undefined:
				title.set(I18N.translate(AbstractEtmSportPane.class,
						"AbstractEtmSportPane.Normal.Title"));
				text.set(I18N.translate(AbstractEtmSportPane.class, "AbstractEtmSportPane.Normal.Text"));
				resultTitlePane.getStyleClass().add(NORMAL_STYLE);
				break;
			case Borderline:
				title.set(I18N.translate(AbstractEtmSportPane.class,
						"AbstractEtmSportPane.Borderline.Title"));
				text.set(I18N.translate(AbstractEtmSportPane.class, "AbstractEtmSportPane.Borderline.Text"));
				resultTitlePane.getStyleClass().add(BORDERLINE_STYLE);
				break;
			case Abnormal:
			default:
				title.set(I18N.translate(AbstractEtmSportPane.class,
						"AbstractEtmSportPane.Abnormal.Title"));
				text.set(I18N.translate(AbstractEtmSportPane.class, "AbstractEtmSportPane.Abnormal.Text"));
				resultTitlePane.getStyleClass().add(ABNORMAL_STYLE);
				break;
		}
	}

	/**
	 * Binds the properties and registers the listener, then syncs once with the current active
	 * interpretation, because the listener fires only on later changes.
	 */
	@Override
	public void onResume()
	{
		borderlineIsAbnormal.bind(
				restingEcgModel.interpretationCategoryProperty().isEqualTo(EInterpretationCategory.Abnormal));
		interpretationEditable.bind(restingEcgModel.interpretationEditableBinding());

		restingEcgModel.activeInterpretationProperty().addListener(interpretationListener);

		updateETMSportCriteriaState(restingEcgModel.activeInterpretationProperty().get());
	}

	/**
	 * Unbinding keeps the last values. Removing the listener stops the pane from following the
	 * model while paused.
	 */
	@Override
	public void onPause()
	{
		borderlineIsAbnormal.unbind();
		interpretationEditable.unbind();

		restingEcgModel.activeInterpretationProperty().removeListener(interpretationListener);
	}
}
