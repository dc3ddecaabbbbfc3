Feature: Misc

  Scenario: Pending work
    Given it is pending

  Scenario: Unknown step
    Given nobody defined this
