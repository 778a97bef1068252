/*
 * Builds a SchemeConfiguration from a flat property Configuration by fetching a base scheme from
 * the SchemeConfigurationManager and layering optional overrides on top of it. deserialize reads
 * the base id, checks whether there is anything to override, and parses the overrides text into a
 * nested Configuration. It then applies the scalar settings itself and hands the nested
 * response-code-action text to applyResponseCodeActions and the error actions to
 * applyErrorActions, which reads each one through readErrorAction. Every property name passes
 * through unscramble before lookup, and stripMarkers removes a regex pattern from nested texts
 * before they are parsed again as a Configuration.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.AcknowledgementType;
import com.welsavel.rhapsody.messagetracking.scheme.ActionType;
import com.welsavel.rhapsody.messagetracking.scheme.BaseExplicitResponseCodeActionConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.BaseResponseCodeActionConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.ErrorAction;
import com.welsavel.rhapsody.messagetracking.scheme.ErrorType;
import com.welsavel.rhapsody.messagetracking.scheme.ExplicitResponseCodeActionConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.OverrideSchemeConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.ResponseCodeActionConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationManager;
import com.welsavel.rhapsody.util.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * OverrideSchemeConfigurationDeserializer
 * <p>
 * Deserialize the property representation of a scheme configuration.
 */

public class OverrideSchemeConfigurationDeserializer {

    public static final String SCHEME_OVERRIDES_KEY = "";
    public static final String BASE_SCHEME_ID = "";
    public static final String PERSIST_RESPONSE_MESSAGES_KEY = "";
    public static final String ROUTE_RESPONSE_MESSAGES_KEY = "";
    public static final String NO_RESPONSE_TIMEOUT_KEY = "";
    public static final String MAX_TIMEOUT_RESENDS_KEY = "";
    public static final String MAX_RESPONSE_CODE_ACTION_RESENDS_KEY = "";
    public static final String RESPONSE_CODE_ACTIONS_KEY = "";
    public static final String DUPLICATE_RESPONSE_ACTION_KEY = "";
    public static final String LATE_RESPONSE_ACTION_KEY = "";
    public static final String MAX_TIMEOUT_RESENDS_ACTION_KEY = "";
    public static final String UNRECOGNIZED_ORIGINAL_ACTION_KEY = "";
    public static final String UNSOLICITED_RESPONSE_ACTION_KEY = "";
    public static final String DUPLICATE_RESPONSE_ACTION_DESTINATION_KEY = "";
    public static final String LATE_RESPONSE_ACTION_DESTINATION_KEY = "";
    public static final String MAX_TIMEOUT_RESENDS_ACTION_DESTINATION_KEY = "";
    public static final String UNRECOGNIZED_ORIGINAL_ACTION_DESTINATION_KEY = "";
    public static final String UNSOLICITED_RESPONSE_ACTION_DESTINATION_KEY = "";
    public static final String RESPONSE_CODE_ACTIONS_LENGTH_KEY = "";
    public static final String RESPONSE_CODE_ACTION_RESPONSE_CODE_KEY = "";
    public static final String RESPONSE_CODE_ACTION_ACCEPT_ANY_RESPONSE_CODE_KEY = "";
    public static final String RESPONSE_CODE_ACTION_ACK_TYPE_KEY = "";
    public static final String RESPONSE_CODE_ACTION_RESEND_ORIGINAL_KEY = "";
    public static final String RESPONSE_CODE_ACTION_ACTION_KEY = "";
    public static final String RESPONSE_CODE_ACTION_NOTIFY_KEY = "";
    public static final String ERROR_DESTINATIONS_KEY = "";

    public OverrideSchemeConfigurationDeserializer() {
    }

    /**
     * Has three outcomes: null when no base id is set, the manager's base object unchanged when
     * there is nothing to override, and otherwise a new OverrideSchemeConfiguration wrapping that
     * base; a malformed number in the overrides surfaces as NumberFormatException rather than
     * SchemeSerializationException.
     */
    public SchemeConfiguration deserialize(Configuration configuration, SchemeConfigurationManager manager) throws SchemeSerializationException, IOException{
        SchemeConfiguration baseSchemeConfig = null;
        String baseSchemeId;

        baseSchemeId = configuration.get(unscramble(""));

        // With no base id there is nothing to layer overrides onto, so the caller gets null
        // instead of an exception.
        if (baseSchemeId == null) {
            return null;
        }
        else {
            baseSchemeConfig = manager.getSchemeConfiguration(baseSchemeId);

            // An id the manager does not know is a hard failure, and the id is embedded in the
            // message.
            if (baseSchemeConfig == null) {
                throw new SchemeSerializationException(
                        unscramble("") + baseSchemeId + unscramble(""));
            }

            String overridesText = configuration.get(unscramble(""));
            // Only the presence of this property counts here; its value is copied into the nested
            // overrides further down.
            boolean overridesErrorDestination = configuration.get(unscramble("")) != null;

            // The base object is returned as fetched, with no wrapper, when neither source of
            // overrides exists.
            if (overridesText == null && !overridesErrorDestination) { // no overrides
                return baseSchemeConfig;
            }

            OverrideSchemeConfiguration overrides = new OverrideSchemeConfiguration(baseSchemeConfig);
            // When only the error-destination property is present, an empty Configuration is used,
            // so every scalar lookup below yields null and only the error actions can take effect.
            Configuration propertiesOverrides = overridesText != null ?
                    new Configuration(overridesText) :
                    new Configuration();
            // Copies the outer property into the nested overrides because applyErrorActions only
            // ever sees propertiesOverrides.
            propertiesOverrides.setProperty(unscramble(""), configuration.get(unscramble("")));

            // The null default makes each setter below run only for properties actually present,
            // so absent ones are never set on the override.
            String persistResponseMessages = propertiesOverrides.get(unscramble(""), null);
            String routeResponseMessages = propertiesOverrides.get(unscramble(""), null);
            String noResponseTimeout = propertiesOverrides.get(unscramble(""), null);
            String maxTimeoutResends = propertiesOverrides.get(unscramble(""), null);
            String maxResponseCodeActionResends = propertiesOverrides.get(unscramble(""), null);
            String responseCodeActions = propertiesOverrides.get(unscramble(""), null);

            if (persistResponseMessages != null) {
                // Boolean.valueOf is true only for "true" in any letter case, so a value such as
                // "yes" or "1" sets false rather than failing.
                overrides.setPersistResponseMessages(Boolean.valueOf(persistResponseMessages));
            }

            if (routeResponseMessages != null) {
                overrides.setRouteResponseMessages(Boolean.valueOf(routeResponseMessages));
            }

            if (noResponseTimeout != null) {
                // Integer.parseInt rejects text like "30s" or an empty value with
                // NumberFormatException, which aborts the whole deserialize call.
                overrides.setNoResponseTimeout(Integer.parseInt(noResponseTimeout));
            }

            if (maxTimeoutResends != null) {
                overrides.setMaxTimeoutResends(Integer.parseInt(maxTimeoutResends));
            }

            if (maxResponseCodeActionResends != null) {
                overrides.setMaxResponseCodeActionResends(Integer.parseInt(maxResponseCodeActionResends));
            }

            if (responseCodeActions != null) {
                // The base configuration is passed along so indices missing from the nested list
                // can fall back to the base scheme's actions.
                applyResponseCodeActions(new Configuration(stripMarkers(responseCodeActions)), overrides, baseSchemeConfig);
            }

            // Runs on every override path, even when no error-action properties are set, in which
            // case it changes nothing.
            applyErrorActions(propertiesOverrides, overrides);

            return overrides;
        }
    }

    /**
     * Relies on three parallel arrays where index i ties an error type to its action property and
     * its destination property; the loop bounds on errorActionKeys.length and indexes the other
     * two, so all three must keep the same length and order.
     */
    private void applyErrorActions(Configuration configuration, OverrideSchemeConfiguration schemeConfiguration) {
        ErrorType[] errorTypes = new ErrorType[]{
                ErrorType.DUPLICATE_RESPONSE,
                ErrorType.LATE_RESPONSE,
                ErrorType.MAX_TIMEOUT_RESENDS,
                ErrorType.UNRECOGNIZED_MESSAGE,
                ErrorType.UNSOLICITED_RESPONSE,
        };

        String[] errorActionKeys = new String[]{
                unscramble(""),
                unscramble(""),
                unscramble(""),
                unscramble(""),
                unscramble(""),
        };

        String[] errorActionDestinationKeys = new String[]{
                unscramble(""),
                unscramble(""),
                unscramble(""),
                unscramble(""),
                unscramble(""),
        };

        for (int i = 0; i < errorActionKeys.length; ++i) {
            ErrorAction errorAction = readErrorAction(configuration,
                    errorTypes[i],
                    errorActionKeys[i],
                    errorActionDestinationKeys[i]);
            // A null result means no action property was set for that error type, so it is left
            // untouched on the override.
            if (errorAction != null) {
                schemeConfiguration.setErrorAction(errorAction);
            }
        }
    }

    /**
     * Returns null when the action property is absent; the destination is read only for
     * REROUTE_TO_COMM_POINT and is null for any other action, even if a destination property is
     * set.
     */
    private ErrorAction readErrorAction(Configuration configuration,
                                        ErrorType errorType,
                                        String errorAction,
                                        String destinationKey) {
        String action = configuration.get(errorAction, null);
        if (action == null) {
            return null;
        }

        ActionType actionType = ActionType.valueOf(action);
        String destination = actionType == ActionType.REROUTE_TO_COMM_POINT ?
                configuration.get(destinationKey, null) :
                null;

        return new ErrorAction(errorType, actionType, destination);
    }

    /**
     * Rebuilds the whole action list from a length property and per-index entries keyed "0", "1"
     * and so on. Example with three base actions, length "4" and entries only for "1" and "3": the
     * result is base[0], parsed entry 1, base[2], parsed entry 3. Had entry "3" been missing, an
     * IllegalArgumentException would be thrown because the base has no index 3; a length of "2"
     * truncates to two actions.
     */
    private void applyResponseCodeActions(Configuration configuration,
                                          OverrideSchemeConfiguration schemeConfiguration,
                                          SchemeConfiguration baseSchemeConfig) {
        int responseCodeActionsLength;
        String responseCodeActionsLengthText = configuration.get(unscramble(""));
        List responseCodeActions = new ArrayList();
        List baseResponseCodeActions = baseSchemeConfig.getResponseCodeActions();

        // Without an explicit length the base list's size is used, so entries can replace base
        // actions but not extend the list.
        responseCodeActionsLength = responseCodeActionsLengthText == null ?
                baseResponseCodeActions.size() :
                Integer.parseInt(responseCodeActionsLengthText);

        for (int i = 0; i < responseCodeActionsLength; i++) {
            String responseCodeActionText = configuration.get(Integer.toString(i));
            if (responseCodeActionText == null) {
                if (i < baseResponseCodeActions.size()) {
                    responseCodeActions.add(baseResponseCodeActions.get(i));
                    continue;
                }
                throw new IllegalArgumentException(unscramble("") + i + unscramble(""));
            }

            Configuration properties = new Configuration(stripMarkers(responseCodeActionText));
            String responseCode = properties.get(unscramble(""));
            String acceptAnyResponseCode = properties.get(unscramble(""));
            String ackType = properties.get(unscramble(""));
            String resendOriginal = properties.get(unscramble(""));
            String action = properties.get(unscramble(""));
            String notify = properties.get(unscramble(""));
            // An absent flag means an explicit, code-matching action.
            boolean isAcceptAnyResponseCode = acceptAnyResponseCode == null ? false : Boolean.valueOf(acceptAnyResponseCode).booleanValue();
            // The flag picks the class: accept-any actions carry no code, while explicit ones
            // receive the code further down.
            ResponseCodeActionConfiguration action_ = isAcceptAnyResponseCode ? new BaseResponseCodeActionConfiguration() : new BaseExplicitResponseCodeActionConfiguration();
            action_.setAcknowledgementType(AcknowledgementType.valueOf(ackType));
            action_.setAction(ActionType.valueOf(action));
            // Boolean.valueOf returns false for a null string, so a missing notify or
            // resend-original entry becomes false rather than inheriting the base value.
            action_.setNotify(Boolean.valueOf(notify));
            action_.setResendOriginal(Boolean.valueOf(resendOriginal));

            // The cast holds because this branch created a
            // BaseExplicitResponseCodeActionConfiguration above; responseCode is not checked for
            // null before being set.
            if (!isAcceptAnyResponseCode) {
                ((ExplicitResponseCodeActionConfiguration) action_).setCode(responseCode);
            }

            responseCodeActions.add(action_);
        }

        // Replaces the override's list wholesale rather than merging with the base list.
        schemeConfiguration.setResponseCodeActions(responseCodeActions);
    }

    /**
     * replaceAll treats its first argument as a regular expression and removes every match, not
     * just the first.
     */
    private String stripMarkers(String input) {
        return input.replaceAll(unscramble(""), "");
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String unscramble(String s) {
        // The do-while body would index ac[0] before testing the length, so an empty input must
        // return early.
        if (s.length() == 0) return s;
        char ac[] = s.toCharArray();
        int length = ac.length;
        int i = 0;

        do {
            char key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 109;
                    break;
            }

            // XOR with the same key is its own inverse, so applying this method twice restores the
            // input.
            ac[i] = (char) (ac[i] ^ key);

            i++;
        } while (i < length);

        return new String(ac);
    }
}
