/*
 * Seeds the reference data that every measure test starts from, inserting each row through the ORM
 * as soon as it is built. store is called once per test before any activity is created, and it
 * returns the stored Plot. The helpers valueList, field and plague each insert their entity and
 * return it, so evaluating the argument list in store inserts rows in argument order.
 */
package com.sylerio.plaguemanagement.measure;

import com.rennera.ada.q.Insert;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PlotPlague;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A synchronized plot, stored through the ORM in the order the synchronization stores it: value
 * lists and fields, then plagues with their field relations, the crop, the plot and its plagues.
 * Plot 1000 (crop 100) has Aphid (1: Long 10, Double 11, value list 12, Long vector 20 of 3,
 * Boolean pheromone field 13), Codling moth (2: vector 20, Boolean 21) and Phenological state (3:
 * value list 30).
 */
public final class MeasureData {

	/**
	 * Plot id used by every test both as an intent extra and in query filters.
	 */
	public static final long PLOT = 1000L;

	public static Plot store() {
		DataContext data = ApplicationBase.getDataContext();
		// Built once, before the list, so Aphid and Codling moth share the same Field instance and
		// row.
		Field catches = field(20L, "Catches", "LongVector", 3, null);
		List<Plague> plagues = Arrays.asList(
				plague(1L, "Aphid", field(10L, "Colonies", "Long", 0, null), field(11L, "Leaves", "Double", 0, null),
						field(12L, "Stage", "String", 0, valueList(40L, "Bud", "Flower")), catches,
						field(13L, "Pheromone change", "Boolean", 0, null)),
				plague(2L, "Codling moth", catches, field(21L, "Damage", "Boolean", 0, null)),
				plague(3L, "Phenological state", field(30L, "Phenological stage", "String", 0,
						valueList(41L, "BBCH 10", "BBCH 60"))));
		// Crop id 100 matches the plot's crop id and the crop that HistoryTest sets on its
		// measurements.
		Crop crop = new Crop();
		crop.setId(100L);
		crop.setName("Apple");
		new Insert().into(Crop.class).values(crop).execute(data.cropSet);
		Plot plot = new Plot();
		plot.setId(PLOT);
		plot.setName("North orchard");
		plot.setCropId(100L);
		plot.setPacCode("50-297-0-0-12-34-5");
		// The description is HTML; MeasureSelectorTest expects the shown text to contain "code
		// 12".
		plot.setDescription("<b>Gate</b><ul><li>code 12</li></ul>");
		new Insert().into(Plot.class).values(plot).execute(data.plotSet);
		// Each PlotPlague receives its list index, giving 0, 1 and 2 in the order Aphid, Codling
		// moth, Phenological state.
		for (int i = 0; i < plagues.size(); i++)
			new Insert().into(PlotPlague.class).values(new PlotPlague(PLOT, plagues.get(i), i)).execute(data.plotPlagueSet);
		return plot;
	}

	/**
	 * Inserts the list with its values set, then one ValueListValue row per value in the given
	 * order; the name is "List " plus the id, for example "List 40".
	 */
	static ValueList valueList(Long id, String... values) {
		DataContext data = ApplicationBase.getDataContext();
		ValueList list = new ValueList();
		list.setId(id);
		list.setName("List " + id);
		list.setValues(Arrays.asList(values));
		new Insert().into(ValueList.class).values(list).execute(data.valueListSet);
		for (String value : values)
			new Insert().into(ValueListValue.class).values(new ValueListValue(list, value)).execute(data.valueListValueSet);
		return list;
	}

	/**
	 * The unit of measure is always empty; vectorLength is 0 for scalar types and 3 only for
	 * Catches.
	 */
	static Field field(Long id, String name, String type, int vectorLength, ValueList valueList) {
		Field field = new Field();
		field.setId(id);
		field.setName(name);
		field.setType(type);
		field.setUnitOfMeasure("");
		field.setVectorLength(vectorLength);
		field.setValueList(valueList);
		new Insert().into(Field.class).values(field).execute(ApplicationBase.getDataContext().fieldSet);
		return field;
	}

	/**
	 * The varargs fields are copied into a modifiable ArrayList, and each PlagueField gets its
	 * index in this plague, so Catches is at 3 for Aphid but at 0 for Codling moth.
	 */
	static Plague plague(Long id, String name, Field... fields) {
		DataContext data = ApplicationBase.getDataContext();
		Plague plague = new Plague();
		plague.setId(id);
		plague.setName(name);
		plague.setQuarantine(false);
		plague.setUserName("ana");
		plague.setFields(new ArrayList<>(Arrays.asList(fields)));
		new Insert().into(Plague.class).values(plague).execute(data.plagueSet);
		for (int i = 0; i < fields.length; i++)
			new Insert().into(PlagueField.class).values(new PlagueField(id, fields[i], i)).execute(data.plagueFieldSet);
		return plague;
	}
}
