package com.sylerio.plaguemanagement;

import android.os.Bundle;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.xarxaficat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Variant of the measure selector that treats time-control plagues and presence fields specially.
 */
public class MeasureSelector extends MeasureSelectorBase {

    // STATUS

    public String timeControlPlaguePattern;
    public String timeControlFieldPattern;

    public Plague selectedPlague;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The patterns are read before super.onCreate, because the base setup may call the
        // overrides below that use them.
        this.timeControlPlaguePattern = this.getString ( R.string.time_control_plague_name_pattern );
        this.timeControlFieldPattern = this.getString ( R.string.time_control_field_name_pattern );
        super.onCreate( savedInstanceState );
    }

    /**
     * Get the fields of a Plague, without the fields dependent on presence
     * when the Plague is quarantined and has a presence field.
     *
     * @param plague a Plague
     * @return a List of Plague fields
     */
    @Override
    public List<Field> getPlagueFields ( Plague plague ) {
        List<Field> fields = super.getPlagueFields(plague);
        // Fields that depend on presence are removed only when the plague is quarantined and a
        // field matching the presence pattern is also present. Names are compared in lowercase and
        // trimmed, and array entries are lowercased to serve as regex patterns.
        if ( plague.getQuarantine() ) {

            List<Field> dependentFields = new ArrayList<Field>();

            String[] dependentFieldNames = getResources().getStringArray ( R.array.presence_field_dependent_field_name_list );
            List<String> dependentFieldNamePatterns = new ArrayList<String>();

            for ( String fieldName : dependentFieldNames ) {
                dependentFieldNamePatterns.add ( fieldName.toLowerCase() );
            }

            String presenceFieldPattern = getString ( R.string.presence_field_name_pattern );

            boolean presenceFieldLoaded = false;

            for ( Field f : fields ) {

                String fname = f.getName();
                if ( fname == null ) {
                    continue;
                }
                fname = fname.toLowerCase().trim();

                // The presence field itself stays in the list; matching it only records that it is
                // present.
                if ( fname.matches (presenceFieldPattern) ) {
                    presenceFieldLoaded = true;
                    continue;
                }

                boolean isDependentWithPresence = false;

                if ( ! dependentFieldNamePatterns.isEmpty() ) {

                    fname = fname.toLowerCase().trim();
                    for ( String pattern : dependentFieldNamePatterns ) {
                        if ( fname.matches(pattern) ) {
                            isDependentWithPresence = true;
                            break;
                        }
                    }
                }

                // Only remove fields dependent from presence if presence
                // was loaded
                if ( isDependentWithPresence ) {
                    dependentFields.add ( f );
                }
            }

            // Removal waits until the whole list is scanned, so field order does not decide
            // whether presence was seen.
            if ( presenceFieldLoaded && ! dependentFields.isEmpty() ) {
                fields.removeAll ( dependentFields );
            }
        }
        return fields;
    }


    /**
     * Check whether every plague has been measured or excluded.
     *
     * @return true if no plague remains pending, false otherwise.
     */
    @Override
    public boolean supportsNotProspected() {
        // Starts from all button plagues and removes those measured, hidden (when hidden plagues
        // are not displayed), marked not prospected, and the selected time-control plague; an
        // empty remainder means true.
        List<Long> missingPlagues = new ArrayList<Long>();

        if (buttonPlagueIds != null)
            missingPlagues.addAll( buttonPlagueIds );

        if (measuredPlagueIds != null)
            missingPlagues.removeAll( measuredPlagueIds );

        if ( ! hiddenPlaguesDisplayed )
            if (hiddenPlagueIds != null)
                missingPlagues.removeAll( hiddenPlagueIds );

        if (plot != null && plot.getNotProspectedPlagueList() != null)
            missingPlagues.removeAll( plot.getNotProspectedPlagueList() );

        // Excloure la plaga de control del temps en curs
        if ( selectedPlague != null ) {
            // Uses remove(Object) with the id, so an element is removed by equality, not by index.
            missingPlagues.remove ( selectedPlague.getId() );
        }

        return missingPlagues.size() == 0;
    }

    /**
     * Creates Measurement for a Plague
     *
     * @param plague A Plague to be measured
     * @param quarantined flag passed to the base implementation
     * @return 0 for phenologic plagues, otherwise the base result
     */
    @Override
    public int createMeasurement ( Plague plague, boolean quarantined ) {
        // Phenologic plagues get no measurement and return 0.
        if ( plague != null && isPhenologicPlague ( plague.getName() ) ) {
            return 0;
        }
        return super.createMeasurement(plague, quarantined);
    }

    /**
     * Checks if a Field is an observation field
     *
     * @param f a Field
     * @return true if the Field is an observation field, false otherwise
     */
    @Override
    public boolean isObservationsField ( Field f ) {
        String fname = f.getName();
        return ( fname != null && fname.toLowerCase().trim().matches( getString ( R.string.observations_parameter_value_pattern ) ) );
    }

    /**
     * Checks if a Field is an acceptable Field
     *
     * @param plague a Plague used to check Field acceptability
     * @param field a Field to be checked
     * @return true if Field is acceptable, false otherwise
     */
    @Override
    public boolean isFieldAcceptable ( Plague plague, Field field ) {
        // A presence field is never acceptable on its own, whatever the base class decides.
        if ( field.getName() != null && field.getName().toLowerCase().trim().matches( getString ( R.string.presence_field_name_pattern ) ) ) {
            return false;
        }
        return super.isFieldAcceptable ( plague , field );
    }

    /**
     * Checks if all fields in a Plague are Acceptable
     *
     * @param plague a Plague
     * @param fields a List of Plague fields
     * @param quarantine flag passed to the base implementation
     * @return True if all Plague fields are acceptable, False otherwise
     */
    @Override
    public boolean allFieldsAcceptable ( Plague plague, List<Field> fields, boolean quarantine ) {

        // Control del temps: si la plaga té un camp de control del temps, no s'accepta i s'avisa l'usuari
        boolean mandatoryPlague = false;
        // A time-control plague that has a time-control field is rejected with a warning. The
        // warning is skipped when the plague name is empty, but the plague is still rejected.
        if ( this.isTimeControlPlague(plague) ) {
            for ( Field field : fields ) {
                String fname = field.getName();
                if ( fname != null && fname.toLowerCase().trim().matches (this.timeControlFieldPattern) ) {
                    mandatoryPlague = true;
                    break;
                }
            }
            if ( mandatoryPlague ) {
                // Notify User
                String pname = plague.getName();
                if ( pname != null && ! pname.isEmpty() ) {
                    DialogUtils.showAlert(this, getString(R.string.warning_title), String.format(getString(R.string.mandatory_plague_measurement_by_user), pname));
                }
                return false;
            }
        }

        return super.allFieldsAcceptable (plague, fields, quarantine);
    }

    /**
     * Checks if a Plague is Hidden
     *
     * @param plague a Plague
     * @return True if the Plague is hidden, False otherwise
     */
    @Override
    public boolean isHidden ( Plague plague ) {
        // Every quarantined plague is hidden.
        return plague.getQuarantine();
    }

    /**
     * Checks if a Field is a comment on the Plot
     *
     * @param f a Field
     * @return True if the Field is a Plot comment, False otherwise
     */
    @Override
    public boolean isPlotCommentsField ( Field f ) {
        String fname = f.getName();
        return ( fname != null && fname.toLowerCase().trim().matches( getString ( R.string.point_observations_parameter_value_pattern ) ) );
    }


    /**
     * Returns false for time control plagues; otherwise defers to the base class.
     */
    @Override
    public boolean isNotQuarantined(Plague plague) {
        // Time-control plagues are never reported as not quarantined.
        if ( isTimeControlPlague ( plague ) ) {
            return false;
        }

        return super.isNotQuarantined(plague);
    }

    @Override
    public void onPlagueAdded ( Plague plague ) {
        // The first time-control plague added becomes the selected one, and later checks compare
        // by id.
        if ( this.isTimeControlPlague ( plague ) ) {
            this.selectedPlague = plague;
        }
    }

    /**
     * Comprova si el nom de la plaga fa "matching" amb el controlador del temps,
     * o si és la plaga de control del temps ja seleccionada
     */
    public boolean isTimeControlPlague ( Plague plague ) {
        // Before a selection, matching is by lowercase trimmed name against the pattern;
        // afterwards, only the selected plague's id matches.
        if ( this.selectedPlague == null ) {
            String pname = ( plague != null ? plague.getName() : null );
            return ( pname != null && pname.toLowerCase().trim().matches( this.timeControlPlaguePattern ) );

        } else {
            return ( plague != null && this.selectedPlague.getId().equals( plague.getId() ) );
        }
    }


    @Override
    public boolean singlePresenceAbsence ( ) {
        return true;
    }

    @Override
    public boolean singleCounting ( ) {
        return true;
    }

    @Override
    public boolean supportsPointComments ( ) {
        return true;
    }


}
