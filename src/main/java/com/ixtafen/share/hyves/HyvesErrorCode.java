/*
 * Names the service's numeric error codes as int constants in a class that cannot be instantiated.
 * Values are grouped by theme rather than sorted, and no two constants share a value, so all of
 * them can serve as case labels in one switch over HyvesException.getErrorCode().
 */
package com.ixtafen.share.hyves;

public final class HyvesErrorCode {
	/**
	 * The private constructor leaves this class as a holder of constants only.
	 */
	private HyvesErrorCode() {}

	/**
	 * Codes from 2000 to 2019 cover OpenID requests, realms, return addresses, associations and
	 * session expiry, apart from every other range here.
	 */
	public static final int OpenIdVersionNotSupported	= 2000;
	public static final int OpenIdModeNotSupported		= 2001;
	public static final int	OpenIdExtNotSupported		= 2002;
	public static final int OpenIdExtInvalidParam		= 2003;
	public static final int OpenIdInvalidParam			= 2004;
	public static final int CreatingOpenIdResultFailed	= 2005;
	public static final int	OpenIdUnavailable			= 2006;
	
	/**
	 * These four appear out of numeric order (2011, 2013, 2010, 2012); the order of declarations
	 * carries no meaning, only the values do.
	 */
	public static final int RealmRequired				= 2011;
	public static final int RealmIllegalFormat			= 2013;
	public static final int IdentitySelectRequired		= 2010;
	public static final int	ReturnToIllegalFormat		= 2012;
	
	public static final int UnsupportedAssociation		= 2014;
	public static final int UnsupportedAssociationSession	= 2015;
	public static final int InvalidAssociationHandle	= 2016;
	public static final int ExpiredAssociationHandle	= 2017;
	public static final int UntrustedReturnTo			= 2018;
	public static final int	SessionExpired				= 2019;

	/**
	 * Most codes below 100 concern the request itself: OAuth signatures, tokens, timestamps,
	 * nonces, parameters, pagination and the HTTP protocol used.
	 */
	public static final int IPRangeRestriction			= 6;
	public static final int OAuthSignatureMethodNotSupported = 11;
	public static final int OAuthSignatureInvalid		= 12;
	public static final int RequiredParamMissing		= 13;
	public static final int TimestampNonceUsedBefore	= 24;
	public static final int	TokenExpired				= 25;
	/**
	 * 3010 and 3011 are the only codes in the 3000s and both concern the consumer key.
	 */
	public static final int	InvalidConsumerKey			= 3010;
	public static final int ConsumerKeyNotAllowed		= 3011;
	public static final int MethodDoesNotSupportPagination = 35;
	public static final int NotOpenSocialDeveloper		= 44;
	public static final int InvalidHttpProtocolUsed		= 45;
	public static final int InvalidLanguage				= 46;
	/**
	 * 1041 sits with the request-level codes, although its value lies in the 1000 to 1078 range
	 * that holds the method-specific codes.
	 */
	public static final int	InvalidRectParams			= 1041;
	
	public static final int CallbackConfirmedRequired	= 47;
	public static final int ConsumerExpiredForSession	= 50;
	public static final int NoPagesAddedForGadget		= 1035;
	public static final int MaximumItemsReached			= 1036;
	public static final int NotEnoughRightsForEventInvitation	= 1073;
	
	public static final int ApiFormatNotAvailable		= 15;
	public static final int CallbackShouldBeValidUrl	= 48;
	public static final int ItemNotVisible 				= 103;
	public static final int NoOAuthPermission			= 19;
	public static final int ParamPresentMoreThanOnce	= 30;
	public static final int RequestedResultsPerPageExceedsLimit	= 34;
	public static final int VisibilityFilterRequired	= 1039;
	public static final int UnsupportedVisibilityFilter	= 1038;

	/**
	 * The only negative codes are -2 and -1. With 0 as NoError, any code below 1 is either success
	 * or one of these two, and every other constant is 1 or more.
	 */
	public static final	int InternalException			= -2;
	public static final int AuthenticationFailed		= -1;
	public static final int NoError						= 0;
	public static final int Unknown						= 1;
	public static final int MethodDoesNotExist			= 2;

	public static final int ApiVersionDoesNotExist		= 3;
	public static final int OAuthVersionDoesNotExist	= 4;
	public static final int ServiceTemporarilyUnavailable = 5;
	public static final int IllegalCharacterEncountered	= 7;
	public static final int RequestLimitExceeded		= 8;
	public static final int InvalidOAuthConsumerKey		= 10;
	public static final int	InvalidOAuthTimestamp		= 16;
	public static final int InvalidOAuthToken			= 17;
	/**
	 * Codes 100 to 104 and 110 to 112 concern objects and items: existence, access tokens, request
	 * counts, visibility, writeability and data validity.
	 */
	public static final int ObjectDoesNotExist			= 100;
	public static final int AccessTokenRequired			= 101;
	public static final int	TooManyObjectsRequested		= 102;
	
	public static final int ItemNotWriteable			= 104;
	public static final int ApiMethodTemporarilyUnavailable = 20;
	public static final int OAuthConsumerRequestLimitExceeded = 18;
	
	/**
	 * A further block of OAuth and account codes in the 20s and 30s, covering tokens,
	 * authorization headers, inactive consumers or partners, terms of use and response fields.
	 */
	public static final int	AccessTokenNotExpected		= 28;
	public static final int	IllegalAuthorizationHeaderFormat = 29;
	public static final int OAuthConsumerInactive		= 39;
	public static final int PartnerInactive				= 38;
	public static final int	TermsOfUseNotAccepted		= 40;
	public static final int RequestTokenNotAuthorized	= 31;
	public static final int RequestedPageNotExist		= 33;
	public static final int RequestTokenNotExpected		= 27;
	public static final int IllegalCallbackFormat		= 26;
	public static final int RequestTokenDeclinedByUser	= 32;
	public static final int ResponseFieldNotSupported	= 37;
	public static final int UnknownParam				= 14;
	
	public static final int AlreadyFriends				= 1022;
	public static final int InvalidResponseField		= 36;
	
	/**
	 * Codes 1005 to 1009 reject a request's callback, method parameter or body.
	 */
	public static final int NoCallback					= 1005;
	public static final int IllegalCallback				= 1006;
	public static final int IllegalMethodParam			= 1007;
	public static final int NoBody						= 1008;
	public static final int IllegalBody					= 1009;

	/**
	 * From here on most codes lie between 1000 and 1078 and name failures of single methods, such
	 * as gadgets, mobile numbers, spotting, ratings, buzz, subscriptions and polls.
	 */
	public static final int UnknownListenerType			= 1004;
	public static final int IllegalGadgetHtml			= 1002;
	public static final int IllegalGadgetUrl			= 1034;
	public static final int SimilarItemAlreadyExists	= 1011;
	public static final int CreationRateLimitReached	= 1010;
	public static final int UnknownRespectType			= 1012;
	
	public static final int IllegalMobileNumber			= 1013;
	public static final int NoBluetoothUid				= 1018;
	public static final int IllegalBluetoothUid			= 1019;
	public static final int UnknownPrintability			= 1021;
	public static final int IllegalRadius				= 1020;
	public static final int AlreadySpotted				= 1044;
	public static final int IncorrectKey				= 1045;
	public static final int MemberBlocked				= 1042;
	public static final int	CannotTargetLoggedInUser	= 1037;
	public static final int	SpottedLimitReached			= 1043;
	public static final int TargetObjectDoesNotExist	= 1016;
	
	public static final int IllegalGeoLocation			= 1017;
	public static final int UnknownBuzzAction			= 1040;
	public static final int EmailOrMemberNotConfirmed	= 1015;
	public static final int InvalidType					= 112;
	public static final int InvalidData					= 110;
	public static final int InvalidParamValue			= 111;
	
	public static final int InvalidPassword				= 1048;
	public static final int UnknownCategory				= 1047;
	public static final int ObsoloteMethod				= 1055;
	public static final int UnknownTimespan				= 1033;
	public static final int IllegalSearchTerms			= 1031;
	public static final int TipCategoryMissing			= 1030;
	public static final int	ValidJsonEncodedStringRequired	= 1046;
	public static final int IllegalRating				= 1029;
	public static final int RatingNotSpecified			= 1028;
	public static final int	UnsupportedNickname			= 1076;
	public static final int	UnsupportedTarget			= 1077;
	
	public static final int InvalidHttpMethodUsed		= 49;
	public static final int UnsupportedFancyLayoutFormat = 1058;
	public static final int UnsupportedFilter			= 1057;
	public static final int AlreadyVotedForPoll			= 1056;
	public static final int	MemberNotFoundOnTryvert		= 1054;
	public static final int NoWhere						= 1003;
	public static final int	ChatArchitectureUnavailable	= 1027;
	public static final int UnknownBuzzType				= 1026;
	public static final int UnableToSubscribe			= 1025;
	public static final int UnableToUnsubscribe			= 1078;
	public static final int UserAlreadyInvited			= 1024;
	public static final int UnableToInviteUser			= 1023;
	public static final int MobileNumberAlreadyInUse	= 1014;
	public static final int UnknownRSVPStatus			= 1059;
	public static final int UnknownVisibility			= 1001;
	/**
	 * Event creation and invitation codes run from 1059 to 1070, covering RSVP status, required
	 * fields, date range checks and invitations.
	 */
	public static final int InvalidEventDateFrom		= 1064;
	public static final int InvalidEventDateTo			= 1065;
	public static final int EventCategoryRequired		= 1067;
	public static final int EventNameRequired			= 1060;
	public static final int EventLocationRequired		= 1061;
	public static final int EventStartDateTimeRequired	= 1062;
	public static final int EventVisibilityRequired		= 1063;
	public static final int InvalidEventContent			= 1068;
	public static final int EventDateFromAfterDateTo	= 1066;
	public static final int EditRateLimitReached		= 1049;
	public static final int NoTitleGiven				= 1000;
	public static final int UnknownSortType				= 1032;
	public static final int InvalidUrl					= 1050;
	public static final int TryvertisingNotFound		= 1051;
	public static final int TryvertUserNoEmail			= 1052;
	public static final int TryvertUserNoRequiredInfo	= 1053;
	public static final int RetrievingInformationFromUrlFailed	= 1075;
	public static final int CannotInviteMemberToEvent	= 1069;
	public static final int MemberAlreadyResponsedToEvent	= 1070;
}
